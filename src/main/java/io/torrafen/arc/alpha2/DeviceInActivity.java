/*
 * Runs the device sign-in screen, rebuilding one scrolling vertical body for each step: choosing a
 * way in, entering a join code, binding as owner with a new PIN, unlocking with the stored device
 * key and a PIN, changing the PIN, or showing a link code. onCreate picks the first step from the
 * mode extra and stored preferences. Each step checks its input on the UI thread, runs its network
 * call on the shared single-thread executor, then posts the outcome back with runOnUiThread. A
 * successful code, owner or unlock call goes through signedIn, which stores the device and token
 * and then opens StartActivity as a fresh task.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceInActivity extends Activity {

    static final String EXTRA_MODE = "io.torrafen.arc.alpha2.DEVICE_IN";
    static final String EXTRA_CODE = "io.torrafen.arc.alpha2.DEVICE_IN_CODE";
    /**
     * Mode values carried in EXTRA_MODE; onCreate honours UNLOCK only while a device is stored,
     * and SHOW and CHANGE only while signed in.
     */
    static final String UNLOCK="unlock",CHOOSE="choose",CODE="code",OWNER="owner",SHOW="show",CHANGE="change";

    /**
     * Static, so every instance of this screen shares one worker thread: requests run one at a
     * time in submission order, and the executor outlives any single activity.
     */
    private static final ExecutorService executor=Executors.newSingleThreadExecutor();

    /**
     * statusView points at whichever line sayLine built most recently, so a background result is
     * written into the step that is showing when it arrives.
     */
    private LinearLayout body; private TextView statusView;
    private String t(String k){return Beta1Ui.t(this,k);}
    private int dp(float v){return Plain.dp(this,v);}

    /**
     * Picks the unlock step when a device is already stored, otherwise the chooser.
     */
    static Intent start(Activity a){return new Intent(a,DeviceInActivity.class).putExtra(EXTRA_MODE,Prefs.hasDevice(a)?UNLOCK:CHOOSE);}
    /**
     * Accepts only 6 to 12 ASCII digits, so "12345" fails and "123456" passes; a null PIN also
     * fails.
     */
    static boolean pinShape(String p){return p!=null&&p.matches("\\d{6,12}");}
    // Normalizes an owner code to XXXX-XXXX-XXXX, or null if it is not 12 characters of the allowed alphabet.
    static String ownerCode(String raw){if(raw==null)return null;StringBuilder b=new StringBuilder();String alpha="23456789ABCDEFGHJKMNPQRSTUVWXYZ";for(char c:raw.toUpperCase(Locale.US).toCharArray()){if(Character.isLetterOrDigit(c))b.append(c);}if(b.length()!=12)return null;for(int i=0;i<12;i++){if(alpha.indexOf(b.charAt(i))<0)return null;}return b.substring(0,4)+"-"+b.substring(4,8)+"-"+b.substring(8);}

    /**
     * The checks run in a fixed order. SHOW or CHANGE without a sign-in falls back to the chooser.
     * Any other mode while signed in goes straight on. Otherwise CODE, then OWNER, then UNLOCK
     * (which needs a stored device) is tried, and anything else reaches the chooser.
     */
    @Override protected void onCreate(Bundle s){super.onCreate(s);
        LinearLayout root=Beta1Ui.page(this,28,24,24);
        ScrollView sc=new ScrollView(this); sc.setFillViewport(true);
        body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        sc.addView(body,new FrameLayout.LayoutParams(-1,-2));
        root.addView(sc,new LinearLayout.LayoutParams(-1,0,1));
        setContentView(root);
        // Writes a default host with port 443 only when no server has been stored, so a saved
        // choice is kept.
        if(!Prefs.hasWhere(this))Prefs.setWhere(this,"my.northwind.example",443);
        String mode=getIntent().getStringExtra(EXTRA_MODE);
        if(SHOW.equals(mode)||CHANGE.equals(mode)){if(!Prefs.signedIn(this))choose(null);else if(SHOW.equals(mode))show();else change();return;}
        if(Prefs.signedIn(this)){open();return;}
        if(CODE.equals(mode)){code(getIntent().getStringExtra(EXTRA_CODE),null);return;}
        if(OWNER.equals(mode)){owner(null);return;}
        if(UNLOCK.equals(mode)&&Prefs.hasDevice(this)){unlock(null);return;}
        choose(null);
    }

    /**
     * Every step begins here, and removeAllViews is what discards the previous step's views before
     * the logo, heading and optional subline are added.
     */
    private void top(String h,String sub){body.removeAllViews();LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_HORIZONTAL);Beta1Ui.OMark mark=new Beta1Ui.OMark(this);top.addView(mark,new LinearLayout.LayoutParams(dp(84),dp(84)));body.addView(top);TextView head=Beta1Ui.text(this,h,26,Beta1Ui.INK,true);head.setGravity(Gravity.CENTER);Plain.heading(head);body.addView(head,Beta1Ui.wide(this,18));if(sub!=null){TextView line=Beta1Ui.text(this,sub,15,Beta1Ui.SUB,false);line.setGravity(Gravity.CENTER);line.setLineSpacing(0,1.5f);body.addView(line,Beta1Ui.wide(this,6));}}
    /**
     * A null message shows as empty text. The polite live region makes screen readers announce
     * later status changes. Each step calls this before its submit handler can run, because those
     * handlers write to statusView.
     */
    private void sayLine(String m){statusView=Beta1Ui.text(this,m==null?"":m,14,Beta1Ui.INK,false);statusView.setGravity(Gravity.CENTER);statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);body.addView(statusView,Beta1Ui.wide(this,10));}
    private TextView small(String m){TextView v=Beta1Ui.text(this,m,12,Beta1Ui.FAINT,false);v.setLineSpacing(0,1.5f);v.setGravity(Gravity.CENTER);return v;}
    /**
     * Adds a label and a centred numeric password field; the 12-character limit matches the upper
     * bound in pinShape.
     */
    private EditText pinField(String label){body.addView(Beta1Ui.label(this,label),Beta1Ui.wide(this,14));EditText e=Beta1Ui.field(this,"••••••",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD,28,.3f);e.setGravity(Gravity.CENTER);e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});e.setContentDescription(label);body.addView(e);return e;}
    /**
     * Builds a clickable, focusable card row; the content description joins heading and detail so
     * assistive technology reads the row as one item.
     */
    private void way(String head,String detail,View.OnClickListener click){LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.VERTICAL);r.setPadding(dp(16),dp(14),dp(16),dp(14));r.setMinimumHeight(dp(56));r.setBackground(Plain.bg(Beta1Ui.CARD,Beta1Ui.EDGE,1,16,this));r.addView(Beta1Ui.text(this,head,16,Beta1Ui.INK,true));TextView d=Beta1Ui.text(this,detail,13,Beta1Ui.GRAY,false);d.setPadding(0,dp(4),0,0);r.addView(d);r.setClickable(true);r.setFocusable(true);r.setContentDescription(head+". "+detail);r.setOnClickListener(click);body.addView(r,Beta1Ui.wide(this,12));}
    private String device(){return PhoneDoor.name(this)+" (Northwind)";}
    /**
     * Builds a client from the stored host and port, without the signed-in client that Prefs.arc
     * returns.
     */
    private Arc client(){return new Arc(Prefs.host(this),Prefs.port(this),null);}
    /**
     * Turns a failed reply into a message, with side effects. An empty device field, or a 403
     * carrying "off" or bound=false, forgets the stored device. A 429 maps to the locked text, and
     * other replies use the server's own text or a generic retry message.
     */
    private String why(Arc.Reply r){if(r.device!=null&&r.device.isEmpty())Prefs.forgetDevice(this);if(r.code==429)return t("b1s.locked");if(r.code==403&&(Arc.yes(r.m,"off")||Boolean.FALSE.equals(r.m.get("bound")))){Prefs.forgetDevice(this);return t("b1s.off");}return r.say()!=null?r.say():t("b1.tryAgain");}
    /**
     * Stores the device and its seat label before the token. It then fetches the profile on the
     * executor, saving it only on success. An IOException is ignored, so open still runs either
     * way.
     */
    private void signedIn(Arc.Reply r){String label=Arc.str(r.map("seat"),"label");Prefs.keepDevice(this,r.device,label);Prefs.signIn(this,r.str("token"),r.map("seat"));executor.execute(()->{try{Arc.Reply me=Prefs.arc(this).me();if(me.ok())Prefs.saveMe(this,me.m);}catch(IOException ignored){}runOnUiThread(this::open);});}
    /**
     * Clearing the task means Back cannot return to this sign-in screen.
     */
    private void open(){startActivity(new Intent(this,StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));finish();}

    // The owner row is only offered when the server reports setup mode; it goes into a slot reserved above the status line.
    private void choose(String flash){top(t("b1s.inTitle"),t("b1s.inLine"));way(t("b1s.haveCode"),t("b1s.haveCodeLine"),v->code(null,null));way(t("b1.aboardRow"),t("b1.aboardRowLine"),v->{startActivity(new Intent(this,AboardActivity.class));finish();});LinearLayout tail=new LinearLayout(this);tail.setOrientation(LinearLayout.VERTICAL);body.addView(tail);sayLine(flash);TextView cam=small(t("b1.noCamera"));body.addView(cam,Beta1Ui.wide(this,8));Arc c=client();executor.execute(()->{boolean owner=false;try{owner=Arc.yes(c.signinHow().m,"setup");}catch(IOException ignored){}final boolean show=owner;runOnUiThread(()->{if(show&&!isFinishing()&&tail.getParent()!=null){LinearLayout old=body;body=tail;way(t("b1s.owner"),t("b1s.ownerLine"),v->owner(null));body=old;}});});}

    /**
     * Prefill is used only when Link.norm accepts it. Both the keyboard Go action and the button
     * run the same go, which rejects an empty or unnormalisable code and refocuses the field. A
     * reply counts as failed when it is not ok or has no token, and an exception without a message
     * falls back to its toString.
     */
    private void code(String prefill,String note){top(t("b1s.codeTitle"),t("b1s.codeLine"));body.addView(Beta1Ui.label(this,t("b1.yourCode")),Beta1Ui.wide(this,18));EditText edit=Beta1Ui.field(this,"ABC-123",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,22,.14f);edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9),new InputFilter.AllCaps()});edit.setImeOptions(EditorInfo.IME_ACTION_GO);edit.setContentDescription(t("b1.yourCode"));if(prefill!=null&&Link.norm(prefill)!=null)edit.setText(Link.norm(prefill));body.addView(edit);Runnable go=()->{String code=Link.norm(edit.getText().toString());if(code==null){statusView.setText(t("b1.needCode"));edit.requestFocus();return;}statusView.setText(t("b1s.signingIn"));Arc c=client();String name=device();executor.execute(()->{Arc.Reply r=null;String err=null;try{r=c.take(code,name);if(!r.ok()||r.str("token")==null)err=why(r);}catch(IOException e){err=e.getMessage()!=null?e.getMessage():e.toString();}final String problem=err;final Arc.Reply seat=r;runOnUiThread(()->{if(problem!=null)statusView.setText(problem);else signedIn(seat);});});};edit.setOnEditorActionListener((v,action,event)->{if(action==EditorInfo.IME_ACTION_GO){go.run();return true;}return false;});
        // The status line sits between the submit button and Back, so each result appears just
        // under the button that caused it.
        body.addView(Beta1Ui.button(this,t("b1s.useCode"),true,52,v->go.run()),Beta1Ui.wide(this,18));sayLine(note);body.addView(Beta1Ui.button(this,t("b1.back"),false,44,v->choose(null)),Beta1Ui.wide(this,10));}

    /**
     * Checks run in order: owner code first, then PIN shape, then the two PINs matching, and focus
     * moves to the first bad field. For example, "abcd efgh jkmn" passes the 16-character filter
     * and normalises to "ABCD-EFGH-JKMN". On success a note is shown before signedIn.
     */
    private void owner(String note){top(t("b1s.ownerTitle"),t("b1s.ownerHelp"));body.addView(Beta1Ui.label(this,t("b1s.ownerTitle")),Beta1Ui.wide(this,18));EditText code=Beta1Ui.field(this,"ABCD-EFGH-JKMN",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,20,.1f);code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16),new InputFilter.AllCaps()});code.setContentDescription(t("b1s.ownerTitle"));body.addView(code);EditText p1=pinField(t("b1s.newPin")),p2=pinField(t("b1s.againPin"));Runnable bind=()->{String normalized=ownerCode(code.getText().toString()),a=p1.getText().toString().trim(),b=p2.getText().toString().trim();if(normalized==null){statusView.setText(t("b1s.ownerBad"));code.requestFocus();return;}if(!pinShape(a)){statusView.setText(t("b1s.pinRange"));p1.requestFocus();return;}if(!a.equals(b)){statusView.setText(t("b1s.pinsDiffer"));p2.requestFocus();return;}statusView.setText(t("b1s.signingIn"));Arc c=client();String name=device();executor.execute(()->{Arc.Reply r=null;String err=null;try{r=c.ownerBind(normalized,a,name);if(!r.ok()||r.str("token")==null)err=why(r);}catch(IOException e){err=e.getMessage()!=null?e.getMessage():e.toString();}final String problem=err;final Arc.Reply seat=r;runOnUiThread(()->{if(problem!=null)statusView.setText(problem);else{Plain.note(this,t("b1s.done"));signedIn(seat);}});});};
        body.addView(Beta1Ui.button(this,t("b1s.makeMine"),true,52,v->bind.run()),Beta1Ui.wide(this,18));sayLine(note);body.addView(Beta1Ui.button(this,t("b1.back"),false,44,v->choose(null)),Beta1Ui.wide(this,10));}

    /**
     * The greeting uses the stored device label when there is one. The PIN field is cleared as
     * soon as the shape check passes, with the value already captured in p. If a failure made
     * why() forget the device, the screen falls back to the chooser with that message; otherwise
     * the message stays on this step.
     */
    private void unlock(String note){String label=Prefs.deviceLabel(this);top(label==null?t("b1s.welcomeBackPlain"):String.format(t("b1s.welcomeBack"),label),t("b1s.unlockLine"));EditText pin=pinField(t("b1.yourPin"));pin.setImeOptions(EditorInfo.IME_ACTION_DONE);Runnable go=()->{String p=pin.getText().toString().trim();if(!pinShape(p)){statusView.setText(t("b1s.pinRange"));pin.requestFocus();return;}pin.setText("");statusView.setText(t("b1s.signingIn"));Arc c=client();String key=Prefs.deviceKey(this),name=device();executor.execute(()->{Arc.Reply r=null;String err=null;try{r=c.unlock(p,key,name);if(!r.ok()||r.str("token")==null)err=why(r);}catch(IOException e){err=e.getMessage()!=null?e.getMessage():e.toString();}final String problem=err;final Arc.Reply seat=r;runOnUiThread(()->{if(problem==null)signedIn(seat);else if(!Prefs.hasDevice(this))choose(problem);else statusView.setText(problem);});});};pin.setOnEditorActionListener((v,action,event)->{if(action==EditorInfo.IME_ACTION_DONE){go.run();return true;}return false;});
        // Focuses the PIN field so the keyboard is ready as soon as the step appears.
        body.addView(Beta1Ui.button(this,t("b1.openArc"),true,52,v->go.run()),Beta1Ui.wide(this,18));sayLine(note);body.addView(Beta1Ui.button(this,t("b1s.notYou"),false,44,v->choose(null)),Beta1Ui.wide(this,10));pin.requestFocus();}

    /**
     * The current PIN is accepted at 4 to 12 digits, while the new one must satisfy pinShape's 6
     * to 12. The request uses the signed-in client plus the stored device key, and success shows a
     * note and closes the screen rather than opening another step.
     */
    private void change(){top(t("b1s.changeTitle"),t("b1s.changeLine"));EditText old=pinField(t("b1s.nowPin"));old.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});EditText p1=pinField(t("b1s.newPin")),p2=pinField(t("b1s.againPin"));Runnable save=()->{String o=old.getText().toString().trim(),a=p1.getText().toString().trim(),b=p2.getText().toString().trim();if(!o.matches("\\d{4,12}")){statusView.setText(t("b1s.pinRange"));old.requestFocus();return;}if(!pinShape(a)){statusView.setText(t("b1s.pinRange"));p1.requestFocus();return;}if(!a.equals(b)){statusView.setText(t("b1s.pinsDiffer"));p2.requestFocus();return;}statusView.setText(t("b1.saving"));Arc c=Prefs.arc(this);String key=Prefs.deviceKey(this);executor.execute(()->{String err=null;try{Arc.Reply r=c.pinChange(o,a,key);if(!r.ok())err=why(r);}catch(IOException e){err=e.getMessage()!=null?e.getMessage():e.toString();}final String problem=err;runOnUiThread(()->{if(problem!=null)statusView.setText(problem);else{Plain.note(this,t("b1s.changed"));finish();}});});};body.addView(Beta1Ui.button(this,t("b1s.changeTitle"),true,52,v->save.run()),Beta1Ui.wide(this,18));sayLine(null);body.addView(Beta1Ui.button(this,t("b1.back"),false,44,v->finish()),Beta1Ui.wide(this,10));}

    /**
     * Each fetch first resets the box to a dash and then asks for a new link code. A reply without
     * a code goes through why(), while an IOException shows its message, which may be null and is
     * then shown as empty. The content description swaps dashes for spaces so the groups are read
     * apart. fetch runs once on entry and again on each New code press.
     */
    private void show(){top(t("b1s.showTitle"),t("b1s.showLine"));TextView box=Beta1Ui.text(this,"—",40,Beta1Ui.WHITE,true);box.setLetterSpacing(0.16f);box.setGravity(Gravity.CENTER);box.setPadding(0,dp(18),0,dp(18));box.setBackground(Plain.bg(Beta1Ui.CARD,Beta1Ui.EDGE,1,18,this));box.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);body.addView(box,Beta1Ui.wide(this,18));Runnable fetch=()->{box.setText("—");Arc c=Prefs.arc(this);executor.execute(()->{String issued=null,err=null;try{Arc.Reply r=c.linkStart();if(r.ok())issued=r.str("code");if(issued==null)err=why(r);}catch(IOException e){err=e.getMessage();}final String code=issued,problem=err;runOnUiThread(()->{box.setText(code==null?"—":code);box.setContentDescription(code==null?t("b1.noCodeYet"):t("b1.yourCode")+" "+code.replace("-"," "));statusView.setText(problem==null?"":problem);});});};body.addView(Beta1Ui.button(this,t("b1.newCode"),false,48,v->fetch.run()),Beta1Ui.wide(this,14));sayLine(null);body.addView(Beta1Ui.button(this,t("b1.back"),false,44,v->finish()),Beta1Ui.wide(this,10));fetch.run();}
}
