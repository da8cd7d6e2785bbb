package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The home + work-profile grid as plain data.
 *  Two sets (x/y within a set): "home" (personal apps + our cards) and
 *  "work" (the work-profile apps). Pages extend a set on demand.
 *  Our cards are tracked by a stable `card` key so a JSON layout
 *  reconstructs by meaning, not by position. Pure logic + Json (no android.*). */
final class HomeLayout {
  static final int COLS = 4, ROWS = 6;
  static final String HOME = "home", WORK = "work";
  static final String FOLDER = "folder", APP = "app", CARD = "card", ARC = "arc", WIDGET = "widget";

  /** One grid item. {@code page} is its page index within its {@code set}. {@code widget}
   *  is the widget id for widget items (-1 otherwise). */
  static final class Item {
    String id, kind, set = HOME;
    int page;
    int x, y, w = 1, h = 1;
    String pkg, cls, label, card; // app | arc app | our card
    int widget = -1;
    final List<Item> inside = new ArrayList<>();
    String component() { return pkg == null ? null : pkg + "/" + cls; }
    boolean at(String set, int page, int px, int py) {
      // Spans are half-open: x=1,w=2 covers columns 1 and 2, not 3.
      return this.set.equals(set) && this.page == page && px >= x && px < x + w && py >= y && py < y + h;
    }
    boolean overlaps(String set, int page, int ox, int oy, int ow, int oh) {
      // Half-open rectangle test, so blocks that only share an edge do not overlap.
      return this.set.equals(set) && this.page == page && ox < x + w && x < ox + ow && oy < y + h && y < oy + oh;
    }
  }

  final List<Item> items = new ArrayList<>();
  final String[] dock = new String[4];          // 4 dock slots (component or null)
  final Map<String, Integer> pageCount = new LinkedHashMap<>(); // pages per set ("home","work")
  private int next = 1;

  /**
   * The starter layout has two home pages and one work page.
   */
  HomeLayout() { pageCount.put(HOME, 2); pageCount.put(WORK, 1); }

  static Item app(String pkg, String cls, String label) {
    Item i = new Item(); i.kind = APP; i.pkg = pkg; i.cls = cls; i.label = label; return i;
  }
  static Item card(String key, int w, int h) {
    Item i = new Item(); i.kind = CARD; i.card = key; i.w = w; i.h = h; return i;
  }
  static Item arcApp(String appId, String label) {
    Item i = new Item(); i.kind = ARC; i.card = appId; i.label = label; return i;
  }
  /** A widget item. Span (w,h) is clamped to the grid. {@code widgetId} is its widget id. */
  static Item widget(int widgetId, int w, int h) {
    Item i = new Item(); i.kind = WIDGET; i.widget = widgetId;
    i.w = Math.max(1, Math.min(COLS, w)); i.h = Math.max(1, Math.min(ROWS, h)); return i;
  }

  /** How many pages a set currently has. */
  int pages(String set) { Integer n = pageCount.get(set); return Math.max(1, n == null ? 1 : n); }

  List<Item> on(String set, int page) {
    List<Item> out = new ArrayList<>();
    for (Item it : items) if (it.set.equals(set) && it.page == page) out.add(it);
    return out;
  }
  Item at(String set, int page, int x, int y) {
    for (Item it : items) if (it.at(set, page, x, y)) return it;
    return null;
  }
  Item byId(String id) { for (Item it : items) if (it.id.equals(id)) return it; return null; }
  Item card(String cardId) {
    for (Item it : items) if ((CARD.equals(it.kind) || ARC.equals(it.kind)) && cardId.equals(it.card)) return it;
    return null;
  }
  boolean has(String component) {
    for (Item it : items) {
      if (component.equals(it.component())) return true;
      // Looks one level into folders.
      for (Item f : it.inside) if (component.equals(f.component())) return true;
    }
    return false;
  }

  /** True if the w×h block at (x,y) on that page is in-bounds and overlaps nothing
   *  (the item `except` ignored). */
  boolean free(String set, int page, int x, int y, int w, int h, Item except) {
    // Bounds are checked before overlaps, e.g. x=3,w=2 gives 5 > COLS and fails.
    if (x < 0 || y < 0 || x + w > COLS || y + h > ROWS) return false;
    for (Item it : items) {
      if (it == except) continue;
      if (it.overlaps(set, page, x, y, w, h)) return false;
    }
    return true;
  }
  int[] firstFree(String set, int page, int w, int h) {
    for (int y = 0; y + h <= ROWS; y++)
      for (int x = 0; x + w <= COLS; x++)
        if (free(set, page, x, y, w, h, null)) return new int[] { x, y };
    return null;
  }
  /** Bottom-most free cell on a page. */
  int[] lastFree(String set, int page, int w, int h) {
    // Starts at ROWS-h so the block fits; rows bottom-up, columns left to right.
    for (int y = ROWS - h; y >= 0; y--)
      for (int x = 0; x + w <= COLS; x++)
        if (free(set, page, x, y, w, h, null)) return new int[] { x, y };
    return null;
  }

  /** Append an item at the first free spot on {@code set}, starting at {@code fromPage}
   *  and walking forward, extending the set's page count as needed. */
  Item add(Item item, String set, int fromPage) {
    item.set = set;
    if (item.id == null) item.id = "i" + next++;
    for (int p = Math.max(0, fromPage); ; p++) {
      // Grows the count to p+1 first, so a new page exists before it is scanned.
      if (p >= pages(set)) pageCount.put(set, p + 1);
      int[] s = firstFree(set, p, item.w, item.h);
      if (s != null) { item.page = p; item.x = s[0]; item.y = s[1]; items.add(item); return item; }
      // Gives up after page 51 is scanned; the item is then not added, but pages created so far
      // stay.
      if (p > 50) return null; // safety
    }
  }

  /** Place an item at an explicit free slot. */
  boolean put(Item item, String set, int page, int x, int y) {
    if (!free(set, page, x, y, item.w, item.h, null)) return false;
    if (item.id == null) item.id = "i" + next++;
    item.set = set; item.page = page; item.x = x; item.y = y;
    if (page >= pages(set)) pageCount.put(set, page + 1);
    items.add(item);
    return true;
  }

  /** Move {@code item} to (x,y) on a page. App-on-app makes a new folder holding both at
   *  the target's slot; app onto a folder joins it. Otherwise the clamped cell is used if
   *  free; else no-op. Returns one of NO, MOVED, FOLDED, INTO_FOLDER. */
  int move(Item item, String set, int page, int x, int y) {
    // The destination page must exist before we measure it (move across pages builds it).
    if (page >= pages(set)) pageCount.put(set, page + 1);
    // Only APP items fold or join folders; cards, arc apps, widgets and folders dropped on
    // something fall through to the plain move, which then fails because the cell is taken.
    Item target = at(set, page, x, y);
    if (target != null && target != item) {
      if (APP.equals(item.kind)) {
        if (APP.equals(target.kind)) {
          // The folder takes the target's slot with the default 1×1 span. Both apps leave the
          // top-level list, and their own set/page/x/y are left as they were.
          Item folder = new Item(); folder.kind = FOLDER; folder.id = "i" + next++; folder.label = "Folder";
          folder.set = set; folder.page = page; folder.x = target.x; folder.y = target.y;
          items.remove(target); items.remove(item);
          folder.inside.add(target); folder.inside.add(item);
          items.add(folder);
          return FOLDED;
        }
        if (FOLDER.equals(target.kind)) { items.remove(item); target.inside.add(item); return INTO_FOLDER; }
      }
    }
    // Clamps so the block stays on the grid, e.g. w=2 dropped at x=3 gives cx=2.
    int cx = Math.max(0, Math.min(COLS - item.w, x)), cy = Math.max(0, Math.min(ROWS - item.h, y));
    // Passing item as except lets it be re-placed over its own current cells.
    if (!free(set, page, cx, cy, item.w, item.h, item)) return NO;
    item.set = set; item.page = page; item.x = cx; item.y = cy;
    return MOVED;
  }

  /**
   * Return codes of move().
   */
  static final int NO = 0, MOVED = 1, FOLDED = 2, INTO_FOLDER = 3;

  /** Pull one app out of a folder back onto the grid. If one child remains, it takes the
   *  folder's slot; if none remain, the folder is removed. Returns the placed child, or
   *  null if no spot was found. */
  Item outOfFolder(Item folder, Item child) {
    folder.inside.remove(child);
    // A single remaining child replaces the folder at the folder's slot, so no one-app folder
    // stays on the grid.
    if (folder.inside.size() == 1) {
      Item last = folder.inside.get(0);
      last.set = folder.set; last.page = folder.page; last.x = folder.x; last.y = folder.y;
      items.remove(folder); items.add(last);
    } else if (folder.inside.isEmpty()) items.remove(folder);
    String set = folder.set;
    folder.set.equals(HOME);
    // The pulled child is re-placed from the folder's page onward, so it may land on a later page.
    return add(child, set, folder.page);
  }

  void remove(Item item) { items.remove(item); }

  /** Append a new page to a set; returns its index. */
  int addPage(String set) { pageCount.put(set, pages(set) + 1); return pages(set) - 1; }
  /** Remove a page, shifting later pages down and their items with them. Pages keep
   *  at least one; only an EMPTY page is removed. */
  boolean removePage(String set, int page) {
    int n = pages(set);
    // Refuses when it is the set's last page or the page still holds items.
    if (n <= 1 || !on(set, page).isEmpty()) return false;
    // Items on later pages move down one page to close the gap.
    for (Item it : items) if (it.set.equals(set) && it.page > page) it.page--;
    pageCount.put(set, n - 1);
    return true;
  }

  /** Brings our cards and the Sinsationull arc app in line with the chosen rules: adds the
   *  enabled ones that are missing and removes the disabled ones. Returns whether anything
   *  changed. */
  boolean sync(LauncherRules.Chosen c) {
    boolean changed = false;
    String[][] LIST = { { "where", "4", "1" }, { "weather", "2", "1" }, { "cal", "2", "1" }, { "dog", "4", "2" }, { "met", "4", "2" } };
    for (String[] L : LIST) {
      Item mine = card(L[0]);
      // kit turns every card off regardless of its own setting.
      boolean want = c.on(L[0]) && !c.kit;
      // A widget bound to the same card key counts as that card.
      if (mine == null && ("weather".equals(L[0]) || "cal".equals(L[0]))) mine = boundSlot(L[0]);
      if (want && mine == null) {
        Item add = card(L[0], Integer.parseInt(L[1]), Integer.parseInt(L[2]));
        // Home page 0 is tried first; otherwise add walks forward from page 0. changed is set
        // either way.
        if (!placeTop(add)) add(add, HOME, 0);  changed = true;
      } else if (!want && mine != null) { items.remove(mine); changed = true; }
    }
    Item sins = card("sins");
    // The arc app starts on home page 1 when home has two or more pages, else page 0.
    if (c.on("sins") && !c.kit && sins == null) { add(arcApp("sins", "Sinsationull"), HOME, Math.min(1, pages(HOME) - 1)); changed = true; }
    else if ((!c.on("sins") || c.kit) && sins != null) { items.remove(sins); changed = true; }
    return changed;
  }

  /** A widget item bound to the given card key. */
  private Item boundSlot(String card) {
    for (Item it : items) if (WIDGET.equals(it.kind) && card.equals(it.card)) return it;
    return null;
  }

  /** Place a card at the first free cell on home page 0, scanning rows top-down and
   *  stepping columns by the card's width. */
  private boolean placeTop(Item item) {
    for (int y = 0; y + item.h <= ROWS; y++)
      for (int x = 0; x + item.w <= COLS; x += Math.max(1, item.w))
        if (free(HOME, 0, x, y, item.w, item.h, null)) return put(item, HOME, 0, x, y);
    return false;
  }

  // ----- persistence -----

  String toJson() {
    Map<String, Object> root = new LinkedHashMap<>();
    List<Object> its = new ArrayList<>();
    for (Item it : items) its.add(map(it));
    root.put("items", its);
    List<Object> dk = new ArrayList<>(); for (String d : dock) dk.add(d);
    root.put("dock", dk);
    Map<String, Object> pc = new LinkedHashMap<>(); pc.putAll(pageCount);
    root.put("pages", pc);
    root.put("next", next);
    return Json.write(root);
  }

  private static Map<String, Object> map(Item it) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", it.id); m.put("kind", it.kind); m.put("set", it.set); m.put("page", it.page);
    m.put("x", it.x); m.put("y", it.y); m.put("w", it.w); m.put("h", it.h);
    if (it.pkg != null) { m.put("pkg", it.pkg); m.put("cls", it.cls); }
    if (it.label != null) m.put("label", it.label);
    if (it.card != null) m.put("card", it.card);
    // A negative widget id is left out; item() reads a missing one back as -1.
    if (it.widget >= 0) m.put("widget", it.widget);
    if (!it.inside.isEmpty()) { List<Object> in = new ArrayList<>(); for (Item f : it.inside) in.add(map(f)); m.put("inside", in); }
    return m;
  }

  private static Item item(Map<String, Object> m) {
    Item it = new Item();
    it.id = Arc.str(m, "id"); it.kind = Arc.str(m, "kind");
    // Any set other than "work", including a missing one, is read as home.
    it.set = WORK.equals(Arc.str(m, "set")) ? WORK : HOME;
    it.page = (int) Arc.num(m, "page", 0L);
    it.x = (int) Arc.num(m, "x", 0L); it.y = (int) Arc.num(m, "y", 0L);
    it.w = (int) Arc.num(m, "w", 1L); it.h = (int) Arc.num(m, "h", 1L);
    it.pkg = Arc.str(m, "pkg"); it.cls = Arc.str(m, "cls");
    it.label = Arc.str(m, "label");
    it.card = Arc.str(m, "card");
    it.widget = (int) Arc.num(m, "widget", -1L);
    for (Object o : Arc.list(m.get("inside"))) it.inside.add(item(Arc.map(o)));
    return it;
  }

  /** Reconstruct by meaning. An empty/garbage payload yields the starter layout. */
  static HomeLayout fromJson(String body) {
    HomeLayout h = new HomeLayout();
    if (body == null || body.isEmpty()) return h;
    try {
      Map<String, Object> root = Arc.map(Json.parse(body));
      for (Object o : Arc.list(root.get("items"))) {
        Item it = item(Arc.map(o));
        // Entries without an id or kind are dropped.
        if (it.id != null && it.kind != null) h.items.add(it);
      }
      List<Object> dk = Arc.list(root.get("dock"));
      // Only the first four dock entries are read; non-null values are stored as strings.
      for (int i = 0; i < 4 && i < dk.size(); i++) h.dock[i] = dk.get(i) == null ? null : String.valueOf(dk.get(i));
      Map<String, Object> pc = Arc.map(root.get("pages"));
      for (String set : new String[] { HOME, WORK }) {
        // Counts below 1 become 1; sets other than home and work are ignored.
        Object n = pc.get(set); if (n instanceof Number) h.pageCount.put(set, Math.max(1, ((Number) n).intValue()));
      }
      // Keeps the id counter at least items.size()+1 even if "next" is missing or smaller.
      h.next = (int) Math.max(Arc.num(root, "next", 1L), h.items.size() + 1);
    } catch (RuntimeException ignored) { return new HomeLayout(); }
    return h;
  }
}
