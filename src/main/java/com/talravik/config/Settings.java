package com.talravik.config;

import com.talravik.sound.NotificationSettings;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Persistente Klienten-Einstellungen (Logindaten samt Audio) unter
 * {@code ~/.ts3jclient/settings.properties}.
 */
public final class Settings {

    public enum InputMode {
        /** Voice activation: transmits as soon as the microphone exceeds {@link #vadThresholdDb}. */
        VOICE_ACTIVATION,
        /** Push-to-talk: transmits only while the key from {@link #pushToTalkKey} is held. */
        PUSH_TO_TALK,
        /** Continuous transmission, regardless of input level. */
        CONTINUOUS
    }

    /**
     * Sprachaktivierungs-Verfahren
     */
    public enum VadMode {
        /** The voice-activation detector decides automatically. */
        AUTOMATIC,
        /** The classic dB threshold decides whether a block is transmitted. */
        VOLUME_GATE,
        /** The volume threshold acts as a floor, the detector as the real check. */
        HYBRID
    }

    /**
     * All settings, and by default the identity file, live in this directory under the user's
     * home.
     */
    private static final File DIR = new File(System.getProperty("user.home"), ".ts3jclient");
    private static final File FILE = new File(DIR, "settings.properties");

    private final Properties props = new Properties();

    // Login
    public String lastAddress = "localhost";
    public String nickname = System.getProperty("user.name", "TS3J User");
    public String serverPassword = "";
    /**
     * The default is an absolute path inside the config directory, so the saved value does not
     * depend on the working directory.
     */
    public String identityFile = new File(DIR, "identity.ini").getAbsolutePath();
    /** ID of the default identity (empty for: use the standard identity). */
    public String defaultIdentityId = "";

    /**
     * Benutzerdefinierte Klientenversion anstelle des Festeintrags.
     */
    public boolean customVersion = false;
    /** Angemeldete Klientenversion. */
    public String clientVersion = ClientVersion.DEFAULT.version();
    /** Plattform des Klienten, z. B. {@code "Linux"}, {@code "Windows"}. */
    public String clientPlatform = ClientVersion.DEFAULT.platform();
    /** Versionssignatur. */
    public String clientVersionSign = ClientVersion.DEFAULT.sign();

    // Audio
    /** Empty means: Default input device. */
    public String inputDevice = "";
    /** Empty means: Default output device. */
    public String outputDevice = "";

    // Microphone input mode
    public InputMode inputMode = InputMode.VOICE_ACTIVATION;
    /** How voice activation decides which blocks are transmitted. */
    public VadMode vadMode = VadMode.HYBRID;
    /**
     * Voice-activation switch threshold in dB relative to full scale. Speaking is
     * transmitted as soon as a sound block exceeds this level.
     */
    public double vadThresholdDb = -45.0;
    /**
     * Speech threshold of the voice-activation detector (0.0 to 1.0): above this, a
     * sound block counts as speech.
     */
    public double speechThreshold = 0.5;
    /**
     * When set, push-to-talk transmits only if voice activation would transmit as well.
     */
    public boolean vadOverPtt = false;
    /**
     * Push-to-talk key as an AWT VK code.
     */
    public int pushToTalkKey = KeyEvent.VK_CONTROL;

    // Audio codec
    /** Encoder bitrate in bps. */
    public int bitrate = 48000;

    /** Opus encoder complexity (0-10, higher = better quality at more CPU cost). */
    public int complexity = 10;
    /** Variable bitrate for Opus. */
    public boolean vbr = true;
    /** Forward error correction for Opus (robustness on packet loss). */
    public boolean fec = true;
    /** Expected packet loss in percent (drives the Opus FEC effort). */
    public int packetLoss = 5;
    /** Music profile instead of voice. */
    public boolean music = false;

    // Transmit/receive volume (1.0 = unchanged)
    public double outputVolume = 1.0;
    public double inputVolume = 1.0;

    /** Noise reduction. */
    public boolean denoise = true;
    /** Intensity of the voice enhancement (0.0 to 1.0). */
    public double denoiserLevel = 0.5;
    /** Type-in detector that attenuates keyboard noises. */
    public boolean typingAttenuation = true;
    /** Automatic gain control that levels out speaking power. */
    public boolean agc = true;

    // Sound-Pack
    /** Name of the active sound-pack or {@code "default"}. */
    public String soundPack = "default";

    // speaker volume (0.0 to 1.0)
    public double soundVolume = 1.0;
    /** Additional directory for sound-packs; empty = none. */
    public String soundPackDir = "";

    // Iconsatz
    /** ID of the active icon pack (its file or directory name). */
    public String iconPack = "default_colored_2014.zip";
    /** Additional directory searched for icon packs; empty = none. */
    public String iconPackDir = "";

    /** Einstellungen der Klientenmeldungen. */
    public final NotificationSettings notifications = new NotificationSettings();

    /**
     * A missing or unreadable file yields all field defaults. A read failure happens before
     * applyFromProps, so no partly read values are applied.
     */
    public static Settings load() {
        Settings s = new Settings();
        try {
            if (FILE.isFile()) {
                try (FileInputStream in = new FileInputStream(FILE)) {
                    s.props.load(in);
                }
                s.applyFromProps();
            }
        } catch (Exception ignored) {
        }
        return s;
    }

    /**
     * Writes all fields into the same Properties that load filled, so keys read from the file but
     * not set here are written back unchanged. Any failure, including a directory that could not
     * be created, is swallowed and the caller is not told.
     */
    public void save() {
        try {
            if (!DIR.isDirectory()) {
                DIR.mkdirs();
            }
            writeToProps();
            try (FileOutputStream out = new FileOutputStream(FILE)) {
                props.store(out, "TS3J Swing Client settings");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Built from the stored string on each call, so changes to identityFile take effect at once. A
     * relative stored path resolves against the working directory.
     */
    public File identityFile() {
        return new File(identityFile);
    }

    public static File configDir() {
        return DIR;
    }

    /**
     * Each key that is absent or fails to parse keeps the field's current default. Values are
     * taken as parsed, without range checks, so e.g. complexity 15 or a negative volume are kept.
     * The key strings are the file format: renaming one drops the stored value on the next load.
     */
    private void applyFromProps() {
        lastAddress = props.getProperty("lastAddress", lastAddress);
        nickname = props.getProperty("nickname", nickname);
        serverPassword = props.getProperty("serverPassword", serverPassword);
        identityFile = props.getProperty("identityFile", identityFile);
        defaultIdentityId = props.getProperty("defaultIdentityId", defaultIdentityId);
        customVersion = parseB(props.getProperty("customVersion"), customVersion);
        clientVersion = props.getProperty("clientVersion", clientVersion);
        clientPlatform = props.getProperty("clientPlatform", clientPlatform);
        clientVersionSign = props.getProperty("clientVersionSign", clientVersionSign);
        inputDevice = props.getProperty("inputDevice", inputDevice);
        outputDevice = props.getProperty("outputDevice", outputDevice);
        inputMode = parseMode(props.getProperty("inputMode"), inputMode);
        vadMode = parseVadMode(props.getProperty("vadMode"), vadMode);
        vadThresholdDb = parseD(props.getProperty("vadThresholdDb"), vadThresholdDb);
        speechThreshold = parseD(props.getProperty("speechThreshold"), speechThreshold);
        vadOverPtt = parseB(props.getProperty("vadOverPtt"), vadOverPtt);
        pushToTalkKey = parseI(props.getProperty("pushToTalkKey"), pushToTalkKey);
        bitrate = parseI(props.getProperty("bitrate"), bitrate);
        complexity = parseI(props.getProperty("complexity"), complexity);
        vbr = parseB(props.getProperty("vbr"), vbr);
        fec = parseB(props.getProperty("fec"), fec);
        packetLoss = parseI(props.getProperty("packetLoss"), packetLoss);
        music = parseB(props.getProperty("music"), music);
        outputVolume = parseD(props.getProperty("outputVolume"), outputVolume);
        inputVolume = parseD(props.getProperty("inputVolume"), inputVolume);
        denoise = parseB(props.getProperty("denoise"), denoise);
        denoiserLevel = parseD(props.getProperty("denoiserLevel"), denoiserLevel);
        typingAttenuation = parseB(props.getProperty("typingAttenuation"), typingAttenuation);
        agc = parseB(props.getProperty("agc"), agc);
        soundPack = props.getProperty("soundPack", soundPack);
        soundVolume = parseD(props.getProperty("soundVolume"), soundVolume);
        soundPackDir = props.getProperty("soundPackDir", soundPackDir);
        iconPack = props.getProperty("iconPack", iconPack);
        iconPackDir = props.getProperty("iconPackDir", iconPackDir);
        // The notification settings use the same Properties, so their keys must not collide with
        // the ones used here.
        notifications.load(props);
    }

    private void writeToProps() {
        props.setProperty("lastAddress", lastAddress);
        props.setProperty("nickname", nickname);
        props.setProperty("serverPassword", serverPassword);
        props.setProperty("identityFile", identityFile);
        props.setProperty("defaultIdentityId", defaultIdentityId);
        props.setProperty("customVersion", Boolean.toString(customVersion));
        props.setProperty("clientVersion", clientVersion);
        props.setProperty("clientPlatform", clientPlatform);
        props.setProperty("clientVersionSign", clientVersionSign);
        props.setProperty("inputDevice", inputDevice);
        props.setProperty("outputDevice", outputDevice);
        // Enums are stored by constant name. Renaming a constant makes old files fall back to the
        // default in parseMode/parseVadMode.
        props.setProperty("inputMode", inputMode.name());
        props.setProperty("vadMode", vadMode.name());
        props.setProperty("vadThresholdDb", Double.toString(vadThresholdDb));
        props.setProperty("speechThreshold", Double.toString(speechThreshold));
        props.setProperty("vadOverPtt", Boolean.toString(vadOverPtt));
        props.setProperty("pushToTalkKey", Integer.toString(pushToTalkKey));
        props.setProperty("bitrate", Integer.toString(bitrate));
        props.setProperty("complexity", Integer.toString(complexity));
        props.setProperty("vbr", Boolean.toString(vbr));
        props.setProperty("fec", Boolean.toString(fec));
        props.setProperty("packetLoss", Integer.toString(packetLoss));
        props.setProperty("music", Boolean.toString(music));
        props.setProperty("outputVolume", Double.toString(outputVolume));
        props.setProperty("inputVolume", Double.toString(inputVolume));
        props.setProperty("denoise", Boolean.toString(denoise));
        props.setProperty("denoiserLevel", Double.toString(denoiserLevel));
        props.setProperty("typingAttenuation", Boolean.toString(typingAttenuation));
        props.setProperty("agc", Boolean.toString(agc));
        props.setProperty("soundPack", soundPack);
        props.setProperty("soundVolume", Double.toString(soundVolume));
        props.setProperty("soundPackDir", soundPackDir);
        props.setProperty("iconPack", iconPack);
        props.setProperty("iconPackDir", iconPackDir);
        notifications.store(props);
    }

    /**
     * A name that does not match a constant exactly, case included, falls back to def.
     */
    private static InputMode parseMode(String v, InputMode def) {
        if (v == null) {
            return def;
        }
        try {
            return InputMode.valueOf(v);
        } catch (IllegalArgumentException ex) {
            return def;
        }
    }

    private static VadMode parseVadMode(String v, VadMode def) {
        if (v == null) {
            return def;
        }
        try {
            return VadMode.valueOf(v);
        } catch (IllegalArgumentException ex) {
            return def;
        }
    }

    /**
     * Accepts anything Double.parseDouble does, e.g. "-45", "1e0" or "NaN".
     */
    private static double parseD(String v, double def) {
        if (v == null) {
            return def;
        }
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /**
     * Accepts only plain decimal integers; "48000.0" or "48k" keeps def.
     */
    private static int parseI(String v, int def) {
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /**
     * Only a missing value yields def. Any present text other than "true" (ignoring case) gives
     * false, e.g. "yes" or "1".
     */
    private static boolean parseB(String v, boolean def) {
        return v == null ? def : Boolean.parseBoolean(v);
    }
}
