package com.talravik.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Bestimmt die Wurzelverzeichnisse, unter denen nach den vom TS3-Klienten
 * mitgelieferten Daten (Sound-Packs, Icons) gesucht wird.
 *
 * <p>Die ueblichen Installationsorte unter Linux und Windows werden als fester
 * Suchpfad durchwandert - das Benutzerverzeichnis steht dabei an erster Stelle.
 */
public final class InstallDirs {

    private static final String CLIENT_DIR_PROPERTY = "ts3.client.dir";
    private static final String CLIENT_DIR_ENV = "TS3_CLIENT_DIR";

    private InstallDirs() {
    }

    /** Vorhandene Suchpfade unterhalb des TS3-Klienten (z. B. {@code "sound"}, {@code "gfx"}). */
    public static List<File> searchRoots(String subfolder, File userDirectory, String extraDirectory) {
        List<File> roots = new ArrayList<>();

        // 1. Das Verzeichnis des Nutzers und ein zusaetzliches Verzeichnis zuerst.
        if (userDirectory != null) {
            // The user and extra directories are searched as given, without appending subfolder.
            roots.add(userDirectory);
        }
        if (extraDirectory != null && !extraDirectory.isBlank()) {
            roots.add(new File(extraDirectory.trim()));
        }

        // 2. Per Eigenschaft/Umgebungsvariable explizit angegebenes TS3-Klientenverzeichnis.
        String configured = System.getProperty(CLIENT_DIR_PROPERTY, System.getenv(CLIENT_DIR_ENV));
        // A property set to a blank value hides the environment variable and adds no root. The
        // variable is read only when the property is absent.
        if (configured != null && !configured.isBlank()) {
            roots.add(new File(configured.trim(), subfolder));
        }

        // 3. Fester Suchpfad relativ zum Heimverzeichnis.
        String home = System.getProperty("user.home", ".");
        for (String candidate : new String[]{
                "TeamSpeak3-Client-linux_amd64",
                "TeamSpeak3-Client-linux_x86",
                ".local/share/TeamSpeak3-Client-linux_amd64",
                "Applications/TeamSpeak3-Client-linux_amd64"}) {
            roots.add(new File(new File(home, candidate), subfolder));
        }

        // 4. Systemweite Linux-Installationsorte (z. B. Pakete unter /opt oder /usr/share).
        for (String candidate : new String[]{
                "/opt/teamspeak3-client",
                "/opt/teamspeak3",
                "/usr/share/teamspeak3",
                "/usr/share/teamspeak3-client"}) {
            roots.add(new File(candidate, subfolder));
        }

        // 5. Global installierte Windows-Fassung.
        String programFiles = System.getenv("ProgramFiles");
        if (programFiles != null) {
            roots.add(new File(programFiles, "TeamSpeak 3 Client" + File.separator + subfolder));
        }

        // 6. Entwicklungsumgebung: unveraenderter TS3-Klient im Arbeitsverzeichnis.
        roots.add(new File("TeamSpeak3-Client-linux_amd64/" + subfolder));
        // Both relative roots resolve against the current working directory.
        roots.add(new File("../TeamSpeak3-Client-linux_amd64/" + subfolder));

        // 7. Nur vorhandene Verzeichnisse liefern (Reihenfolge bleibt erhalten).
        List<File> existing = new ArrayList<>();
        // The order of roots is the search priority, and callers that keep the first hit rely on
        // it. Duplicates are not removed, so the same directory can appear twice.
        for (File root : roots) {
            if (root.isDirectory()) {
                existing.add(root);
            }
        }
        return existing;
    }
}
