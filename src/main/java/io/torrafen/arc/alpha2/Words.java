/*
 * Holds English and Spanish UI text in two maps that share one set of keys, filled once when the
 * class is first loaded, and answers lookups by language code. The static block at the end runs
 * its direct addPhrase calls first and then copies every row of the B1 table, with each call
 * writing the same key into both maps. t chooses a map by language and falls back to English and
 * then to the key itself, and lines builds on t. sitesLeft builds its count text without the maps.
 * shown and placeholder mask bracketed and braced tokens in text given to them.
 */
package io.torrafen.arc.alpha2;

import java.util.HashMap;
import java.util.Map;

/**
 * English and Spanish UI strings, looked up by key.
 */
final class Words {
    /**
     * Language codes are compared with ES.equals(lang), so the Spanish branch is taken only for
     * exactly "es"; null, "ES", "fr" or any other value gets English without raising an error.
     */
    static final String EN = "en";
    static final String ES = "es";

    /**
     * Every member is static, and the private constructor stops the class from being instantiated.
     */
    private Words() { }

    /**
     * Both maps are package-visible and mutable. The static block fills them during class
     * initialisation, so lookups made after loading see the full set. A repeated key replaces the
     * earlier value in both maps, so the last write wins.
     */
    static final Map<String, String> en = new HashMap<>();
    static final Map<String, String> es = new HashMap<>();

    /**
     * Writing the key into both maps in one call keeps their key sets equal, so any key found in
     * en also exists in es.
     */
    private static void addPhrase(String key, String english, String spanish) {
        en.put(key, english);
        es.put(key, spanish);
    }

    /**
     * Looks up the chosen map first, then English, then returns the key unchanged, so a missing
     * entry shows its raw key on screen instead of failing. For example, t("es", "work") gives
     * "Trabajo", t("fr", "work") gives "Work", and t("es", "nope") gives "nope".
     */
    static String t(String lang, String key) {
        // Every stored value is a non-null literal, so a null here can only mean the key is absent
        // from that map.
        String message = (ES.equals(lang) ? es : en).get(key);
        if (message != null) return message;
        // Falls back to the English word, then to the key itself.
        return en.getOrDefault(key, key);
    }

    /**
     * Picks the singular form only when the count is exactly 1: 1 gives "1 site today", while 0
     * gives "0 sites today" and -2 gives "-2 sites today". The same rule applies to the Spanish
     * forms "sitio" and "sitios". These strings are built in code, not taken from the maps, so
     * adding a map entry does not change them.
     */
    static String sitesLeft(String lang, int numberOfSites) {
        if (ES.equals(lang)) {
            return numberOfSites + (numberOfSites == 1 ? " sitio hoy" : " sitios hoy");
        }
        return numberOfSites + (numberOfSites == 1 ? " site today" : " sites today");
    }

    /**
     * Returns a new array on each call with keys line0 through line5 in that order, matching the
     * six entries added in the static block. Any key missing from the maps would come back as its
     * own name, such as "line3", through t's fallback.
     */
    static String[] lines(String lang) {
        String[] all = new String[6];
        for (int i = 0; i < 6; i++) all[i] = t(lang, "line" + i);
        return all;
    }

    /**
     * Replaces bracketed ("$[NAME]", "[E4]") and braced ("{name}") placeholder
     * tokens with an em dash.
     */
    static String shown(String text) {
        // Null passes straight through, so callers get null back rather than an exception.
        if (text == null) return null;
        // The first pattern matches an optional "$", then "[", one or more uppercase letters,
        // digits, underscores or spaces, and then "]". For example, "Hi $[NAME], see [E4]" becomes
        // "Hi —, see —", while "[e4]" stays as it is because it contains lowercase. The second
        // pattern then replaces "{name}" and "{first_name}", but leaves "{n1}" and "{}" alone
        // because digits and empty braces do not match. Format specifiers such as %s and %d are
        // not touched.
        return text.replaceAll("\\$?\\[[A-Z0-9_ ]+\\]", "—")
                   .replaceAll("\\{[a-zA-Z_]+\\}", "—");
    }

    // True when the text is made of nothing but placeholder tokens.
    static boolean placeholder(String text) {
        // Returns false for null, empty or all-whitespace text. Otherwise it masks the tokens,
        // trims the result and requires exactly one em dash to remain. So "{name}" and "  [E4]  "
        // give true, "[A] [B]" gives false because it becomes "— —", and text that already is a
        // lone "—" also gives true.
        return text != null && !text.trim().isEmpty()
                && "—".equals(shown(text).trim());
    }

    /**
     * Each row is {key, English, Spanish}, and the static block reads row[0], row[1] and row[2]. A
     * row shorter than three elements would make class initialisation fail with
     * ExceptionInInitializerError. This static field is initialised before the static block runs
     * because it comes earlier in the class text. If it were moved below the block, the loop would
     * see null. Several values carry %s or %d specifiers that are left for the caller to fill in.
     */
    private static final String B1[][] = {
        // { key, English, Spanish }
        {"b1.theArc", "THE ARC", "EL ARC"},
        {"b1.invite", "Invite", "Invitar"},
        {"b1.back", "Back", "Atrás"},
        {"b1.chairHead", "SOMEONE IS IN YOUR EMPTY CHAIR",
            "ALGUIEN ESTÁ EN TU SILLA VACÍA"},
        {"b1.chairLine", "used your code %s. Give them a seat?",
            "usó tu código %s. ¿Le das un asiento?"},
        {"b1.yes", "Yes", "Sí"},
        {"b1.notNow", "Not now", "Ahora no"},
        {"b1.yourCode", "Your code", "Tu código"},
        {"b1.codeLine", "One person. Good for 24 hours. They go to join.example.",
            "Una persona. Vale 24 horas. Entra en join.example."},
        {"b1.sendIt", "Send it", "Enviarlo"},
        {"b1.newCode", "New code", "Código nuevo"},
        {"b1.shareNote", "Sends a text with the link and this code.",
            "Envía un mensaje con el enlace y este código."},
        {"b1.sent", "Sent. It opens join.example with the code filled in.",
            "Enviado. Abre join.example con el código ya puesto."},
        {"b1.myBranch", "MY BRANCH", "MI RAMA"},
        {"b1.aboardThrough", "%d aboard through you", "%d a bordo por ti"},
        {"b1.cameAboard", "Came aboard", "Subió a bordo"},
        {"b1.invitedN", "invited %d", "invitó a %d"},
        {"b1.through", "Through %s", "Por %s"},
        {"b1.canInvite", "Can invite", "Puede invitar"},
        {"b1.seat", "Seat", "Asiento"},
        {"b1.branchRule", "People you invite can invite others. Their people get "
            + "seats too, but can't invite — that keeps your branch yours.",
            "Las personas que invitas pueden invitar a otras. Su gente también recibe "
            + "asiento, pero no puede invitar: así tu rama sigue siendo tuya."},
        {"b1.apps", "Apps", "Apps"},
        {"b1.here", "Here", "Aquí"},
        {"b1.shows", "Shows", "Shows"},
        {"b1.people", "People", "Gente"},
        {"b1.here.now", "this page", "esta página"},
        {"b1.signInFirst", "Sign in first. Settings, Keys.",
            "Primero inicia sesión. Ajustes, Llaves."},
        {"b1.noCodeYet", "No code yet", "Todavía no hay código"},
        {"b1.cantInvite", "This seat can't invite yet. The ARC's keeper "
            + "can allow it.",
            "Este asiento todavía no puede invitar. El guardián del ARC "
            + "puede permitirlo."},
        {"b1.noCode", "No code right now. Try New code.",
            "No hay código ahora. Prueba Código nuevo."},
        {"b1.tryAgain", "That didn't go through. Try again.",
            "No se pudo. Inténtalo otra vez."},
        {"b1.noShare", "Nothing on this phone can send it.",
            "Nada en este teléfono puede enviarlo."},
        {"b1.nobodyYet", "Nobody yet. Send your code to one person.",
            "Nadie todavía. Envía tu código a una persona."},
        {"b1.aboardTitle", "Permission to come aboard",
            "Permiso para subir a bordo"},
        {"b1.aboardLine", "Three things. Then the person who invited you "
            + "says yes.",
            "Tres cosas. Después, quien te invitó dice que sí."},
        {"b1.callYou", "What should we call you?", "¿Cómo te llamamos?"},
        {"b1.firstName", "First name is fine", "Basta con tu nombre"},
        {"b1.keyLine", "A key is not a password. It tells us which person your "
            + "name means.",
            "Una llave no es una contraseña. Nos dice a qué persona "
            + "se refiere tu nombre."},
        {"b1.makePw", "Make a password (8 or more)",
            "Crea una contraseña (8 o más)"},
        {"b1.askAboard", "Ask to come aboard", "Pedir subir a bordo"},
        {"b1.noCamera", "No camera, no photo, no microphone, no location. "
            + "Birthday is asked only if you say you're under 18.",
            "Sin cámara, sin fotos, sin micrófono, sin ubicación. La fecha "
            + "de nacimiento solo se pide si dices que tienes menos de 18."},
        {"b1.inChair", "You're in the empty chair",
            "Estás en la silla vacía"},
        {"b1.waitLine", "Waiting for the person who invited you to say yes. "
            + "Their phone just buzzed.",
            "Esperando a que quien te invitó diga que sí. Su teléfono "
            + "acaba de vibrar."},
        {"b1.whileWait", "While you wait", "Mientras esperas"},
        {"b1.whileWaitLine", "The sky page already works. The ARC opens the "
            + "moment they say yes — you'll set a PIN then, and the PIN is "
            + "what you use from now on.",
            "La página del cielo ya funciona. El ARC se abre en cuanto "
            + "digan que sí: entonces pones un PIN, y el PIN es lo que "
            + "usas desde ahora."},
        {"b1.welcome", "Welcome aboard, %s", "Bienvenido a bordo, %s"},
        {"b1.friend", "friend", "amigo"},
        {"b1.pinLine", "Your seat is yours. Pick a PIN — 6 to 12 numbers. "
            + "This is how you sign in from now on.",
            "Tu asiento es tuyo. Elige un PIN de 6 a 12 números. Así "
            + "inicias sesión desde ahora."},
        {"b1.yourPin", "Your PIN", "Tu PIN"},
        {"b1.openArc", "Open my ARC", "Abrir mi ARC"},
        {"b1.pinRule", "Once set, your invite code stops working. Only this "
            + "phone can set the first PIN, and only today.",
            "Una vez puesto, tu código de invitación deja de funcionar. "
            + "Solo este teléfono puede poner el primer PIN, y solo hoy."},
        {"b1.needName", "Your first name, please.", "Tu nombre, por favor."},
        {"b1.needCode", "A code is six letters and numbers, like ABC-123.",
            "Un código tiene seis letras y números, como ABC-123."},
        {"b1.needPw", "The password needs 8 or more letters or numbers.",
            "La contraseña necesita 8 o más letras o números."},
        {"b1.needPin", "A PIN is 6 to 12 numbers.",
            "Un PIN tiene de 6 a 12 números."},
        {"b1.asking", "Asking…", "Pidiendo…"},
        {"b1.saving", "Setting your PIN…", "Poniendo tu PIN…"},
        {"b1.tooMany", "Too many tries. Wait a few minutes.",
            "Demasiados intentos. Espera unos minutos."},
        {"b1.noOpen", "That code didn't open. Ask for it to be sent again.",
            "Ese código no abrió. Pide que te lo envíen otra vez."},
        {"b1.saidNotNow", "They said not now. Ask them for a new code when "
            + "it's a better time.",
            "Dijeron que ahora no. Pídeles un código nuevo en otro momento."},
        {"b1.notASeat", "They said yes, but that code can't make a seat. "
            + "Ask them for a new code from Invite.",
            "Dijeron que sí, pero ese código no puede dar un asiento. "
            + "Pídeles un código nuevo desde Invitar."},
        {"b1.offline", "Can't reach the ARC right now. Still waiting.",
            "No se puede llegar al ARC ahora. Seguimos esperando."},
        {"b1.pinLate", "You're in. The first PIN can't be set from here any "
            + "more; ask the person who invited you.",
            "Ya entraste. El primer PIN ya no se puede poner desde aquí; "
            + "pregunta a quien te invitó."},
        {"b1.aboardRow", "Permission to come aboard",
            "Permiso para subir a bordo"},
        {"b1.aboardRowLine", "I have a code", "Tengo un código"},
        {"b1.inviteRowLine", "your code · my branch", "tu código · mi rama"},
        {"b1.nothingLogged", "Nothing logged yet", "Nada anotado todavía"},
        // Signing in on this device.
        {"b1s.inTitle", "Sign in on this phone", "Inicia sesión en este teléfono"},
        {"b1s.inLine", "A key is not a password. This phone needs one of "
            + "these first.",
            "Una llave no es una contraseña. Este teléfono necesita "
            + "primero una de estas."},
        {"b1s.haveCode", "I have a code from a phone that's in",
            "Tengo un código de un teléfono que ya entró"},
        {"b1s.haveCodeLine", "On that phone: Settings, Keys, Sign in on "
            + "another device.",
            "En ese teléfono: Ajustes, Llaves, Iniciar sesión en otro "
            + "dispositivo."},
        {"b1s.owner", "Have the owner's code?", "¿Tienes el código del dueño?"},
        {"b1s.ownerLine", "For the keeper's first phone only.",
            "Solo para el primer teléfono del guardián."},
        {"b1s.codeTitle", "The code from a phone that's in",
            "El código de un teléfono que ya entró"},
        {"b1s.codeLine", "On a phone that's already in: Settings, Keys, "
            + "Sign in on another device. Type the code it shows. It works "
            + "once, for ten minutes.",
            "En un teléfono que ya entró: Ajustes, Llaves, Iniciar sesión "
            + "en otro dispositivo. Escribe el código que muestra. Sirve "
            + "una vez, por diez minutos."},
        {"b1s.useCode", "Sign in on this phone", "Iniciar sesión en este teléfono"},
        {"b1s.ownerTitle", "The owner's code", "El código del dueño"},
        {"b1s.ownerHelp", "The box prints it. Twelve letters and numbers, "
            + "good for 15 minutes, one use.",
            "El servidor lo muestra. Doce letras y números, vale 15 "
            + "minutos, un solo uso."},
        {"b1s.ownerBad", "The owner's code is twelve letters and numbers, "
            + "like ABCD-EFGH-JKMN.",
            "El código del dueño tiene doce letras y números, como "
            + "ABCD-EFGH-JKMN."},
        {"b1s.newPin", "Your new PIN (6 to 12 numbers)",
            "Tu PIN nuevo (6 a 12 números)"},
        {"b1s.againPin", "The same PIN again", "El mismo PIN otra vez"},
        {"b1s.makeMine", "Make this phone mine", "Hacer mío este teléfono"},
        {"b1s.done", "This phone is yours now. Your PIN is set.",
            "Este teléfono ya es tuyo. Tu PIN está puesto."},
        // %s = first name; the plain form is for when no name is known.
        {"b1s.welcomeBack", "Welcome back, %s", "Bienvenido de nuevo, %s"},
        {"b1s.welcomeBackPlain", "Welcome back", "Bienvenido de nuevo"},
        {"b1s.unlockLine", "Your PIN opens your ARC on this phone.",
            "Tu PIN abre tu ARC en este teléfono."},
        {"b1s.notYou", "Not you? Use a code from a phone that's in",
            "¿No eres tú? Usa un código de un teléfono que ya entró"},
        {"b1s.changeTitle", "Change my PIN", "Cambiar mi PIN"},
        {"b1s.changeLine", "6 to 12 numbers. Not an easy one like 123456 "
            + "or 111111.",
            "De 6 a 12 números. No uno fácil como 123456 o 111111."},
        {"b1s.nowPin", "Your PIN now", "Tu PIN actual"},
        {"b1s.changed", "PIN changed.", "PIN cambiado."},
        {"b1s.showTitle", "Sign in on another device",
            "Iniciar sesión en otro dispositivo"},
        {"b1s.showLine", "On the new phone, tap \"I have a code from a "
            + "phone that's in\" and type this. It works once, for ten "
            + "minutes.",
            "En el teléfono nuevo, toca \"Tengo un código de un teléfono "
            + "que ya entró\" y escribe esto. Sirve una vez, por diez "
            + "minutos."},
        {"b1s.showRowLine", "a code for a new phone",
            "un código para un teléfono nuevo"},
        {"b1s.pinRange", "A PIN is 6 to 12 numbers.",
            "Un PIN tiene de 6 a 12 números."},
        {"b1s.pinsDiffer", "The two PINs aren't the same.",
            "Los dos PIN no son iguales."},
        {"b1s.signingIn", "Signing in…", "Iniciando sesión…"},
        {"b1s.locked", "Locked for 15 minutes.",
            "Bloqueado por 15 minutos."},
        {"b1s.off", "This phone was turned off for your seat — use a code "
            + "from a phone that's in.",
            "Este teléfono se apagó para tu asiento: usa un código de un "
            + "teléfono que ya entró."},
    };

    static {
        // Static initialisation runs once, when the class is first used. These direct phrases are
        // written before the B1 rows, so a B1 row with the same key would replace one of them.
        addPhrase("work", "Work", "Trabajo");
        addPhrase("sites", "Today's sites", "Sitios de hoy");
        addPhrase("clockIn", "Clock in", "Marcar entrada");
        addPhrase("clockOut", "Clock out", "Marcar salida");
        addPhrase("clockedIn", "Clocked in", "Entrada marcada");
        addPhrase("clockedOut", "Clocked out", "Salida marcada");
        addPhrase("tapIn", "One tap. It goes to the board.", "Un toque. Va al tablero.");
        addPhrase("here", "I'm here", "Estoy aquí");
        addPhrase("done", "Done", "Listo");
        addPhrase("help", "Need help", "Ayuda");
        addPhrase("hereAt", "Here since", "Aquí desde");
        addPhrase("doneToday", "Done today", "Listo hoy");
        addPhrase("clear", "Clear done", "Borrar listos");
        addPhrase("helpSent", "Help is coming. A flare went to Aboard.",
            "Ya viene ayuda. Se envió una alerta a Aboard.");
        addPhrase("tools", "CCC's tools", "Herramientas de CCC");
        addPhrase("lang", "Language", "Idioma");
        addPhrase("today", "Today", "Hoy");
        addPhrase("next", "Next", "Sigue");
        addPhrase("photo", "example photo", "foto de ejemplo");
        addPhrase("crews", "3 crews out", "3 equipos fuera");
        addPhrase("site", "Site", "Sitio");
        addPhrase("noSites", "No sites today.", "No hay sitios hoy.");
        addPhrase("fake", "CCC is a fictitious company: every site and time here is made up.",
            "CCC es una compañía ficticia: cada sitio y hora aquí es inventado.");
        addPhrase("asking", "Reading the board", "Leyendo el tablero");
        // line0 through line5 are the six entries that lines() reads by building the key from its
        // loop index. Adding a seventh line here has no effect unless the loop bound of 6 is also
        // changed.
        addPhrase("line0", "I'm here", "Estoy aquí");
        addPhrase("line1", "Done", "Listo");
        addPhrase("line2", "I need help", "Necesito ayuda");
        addPhrase("line3", "Where next?", "¿A dónde sigo?");
        addPhrase("line4", "Call the office", "Llamar a la oficina");
        addPhrase("line5", "Today's sites", "Sitios de hoy");
        // Both languages get identical text here, so t returns the same string whatever language
        // code is passed.
        addPhrase("workLine", "the work line", "the work line");
        // Copies the table into both maps in row order. Keys in B1 start with "b1." or "b1s.", and
        // the direct phrases above use none of these prefixes, so the two sets do not currently
        // overwrite each other.
        for (String[] row : B1) addPhrase(row[0], row[1], row[2]);
    }
}
