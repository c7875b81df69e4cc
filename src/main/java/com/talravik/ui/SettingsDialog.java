/*
 * Builds a modal options dialog whose audio controls preview their effect on the live microphone
 * and playback as they move, and write into Settings only when OK is pressed. The constructor
 * builds two form tabs here and adds three separate panels, then wires OK, Cancel and Escape, and
 * finally starts a background thread that reads the selected capture device and feeds the level
 * meter. apply() copies every control into Settings, lets the sub-panels apply, saves, re-sends
 * the saved state to the live objects and runs the callback. cancel() reverts the sub-panels and
 * re-sends the unchanged Settings to undo the previews. The meter thread shares a volatile flag
 * and a thread reference with the Swing side; it is stopped on close and restarted when the
 * capture device changes.
 */
package com.talravik.ui;

import com.talravik.audio.OpusParameters;
import com.talravik.audio.VoiceInput;
import com.talravik.audio.VoiceOutput;
import com.talravik.audio.desktop.AudioCapture;
import com.talravik.audio.desktop.AudioDevices;
import com.talravik.config.Settings;
import com.talravik.sound.SoundNotifier;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * Tabbed Options dialog: devices and volume for playback/capture, and the
 * voice-activation settings. Wired to the live {@link VoiceInput} /
 * {@link VoiceOutput} so levels and thresholds take effect immediately.
 */
public final class SettingsDialog extends JDialog {
    /** How wide a combo box / field grows, so labels have room to the left. */
    private static final int FIELD_WIDTH = 240;
    /** How wide a slider grows: enough to be usable, less than a combo box. */
    private static final int SLIDER_WIDTH = 200;

    /** Smallest width a field is laid out at when the space gets tight. */
    private static final int MIN_FIELD_WIDTH = 60;

    /**
     * Bitrate slider bounds in kbit/s; a stored bitrate outside them is clamped when the slider is
     * built, e.g. 200000 bit/s shows as 160.
     */
    private static final int MIN_BITRATE_KBITS = 8;
    private static final int MAX_BITRATE_KBITS = 160;

    /**
     * Written only by apply(), so until OK it still holds the last applied values, which cancel()
     * uses to undo the previews.
     */
    private final Settings settings;
    /**
     * Live microphone and playback that the control listeners drive directly; either may be null,
     * and each use in this class checks for that first.
     */
    private final VoiceInput liveMic;
    private final VoiceOutput livePlayback;
    private final SoundNotifier sounds;
    /**
     * Optional callback run after the settings have been saved on OK; null skips it.
     */
    private final Runnable onApply;

    // event notification sounds (its own control layout)
    private NotificationsPanel notificationsPanel;

    // design / icon pack selection
    private IconPackPanel iconPackPanel;

    // client version selection
    private ClientVersionPanel clientVersionPanel;

    // playback
    private JComboBox<AudioDevices.Device> inputCombo;
    private JComboBox<AudioDevices.Device> outputCombo;
    private JSlider inputGain;     // microphone gain, 0..200 %
    private JSlider outputVol;     // playback volume, 0..200 %

    // noise reduction
    private JCheckBox denoiseCheck;
    private JSlider denoiseLevel;  // 0..100 %
    private JCheckBox typingCheck;
    private JCheckBox agcCheck;

    // voice activation
    private JRadioButton vadRadio;
    private JRadioButton pttRadio;
    private JRadioButton contRadio;
    private JComboBox<String> vadModeCombo;
    private JSlider thresholdSlider;
    private JSlider speechSlider;   // speech threshold, 0..100 %
    private JCheckBox vadOverPttCheck;  // also detect voice while PTT is held
    private JLabel thresholdLabel;
    private JLabel speechLabel;
    private LevelMeter meter;
    private JButton pttKeyButton;
    /**
     * Key code picked by the last key press in capturePttKey; it reaches Settings only through
     * apply(), so Cancel drops it.
     */
    private int pttKey;

    // Opus codec
    private JSlider bitrateSlider;  // kbit/s
    private JLabel bitrateLabel;
    private JSlider complexitySlider; // 0..10
    private JCheckBox vbrCheck;
    private JCheckBox fecCheck;
    private JCheckBox musicCheck;

    /**
     * Cleared by stopMeter on the Swing thread and polled by the meter thread, hence volatile.
     */
    private volatile boolean meterRunning;
    /**
     * The current meter thread; replaced on each restart and set to null once stopped.
     */
    private Thread meterThread;

    public SettingsDialog(Frame owner, Settings settings, VoiceInput liveMic, VoiceOutput livePlayback,
                          SoundNotifier sounds, Runnable onApply) {
        // Modal, so input to the owner frame is blocked while the dialog is shown.
        super(owner, "Options", true);
        this.settings = settings;
        this.liveMic = liveMic;
        this.livePlayback = livePlayback;
        this.sounds = sounds;
        this.onApply = onApply;
        // The key is kept in a field rather than read back from a control, because the button only
        // shows its name.
        this.pttKey = settings.pushToTalkKey;

        JTabbedPane tabs = new JTabbedPane();
        // Building the form tabs also creates every control field that the sync runnables, apply()
        // and the meter thread read, so this must happen before startMeter.
        tabs.addTab("Playback / Capture", scrollable(buildDevicesTab()));
        tabs.addTab("Voice Activation", scrollable(buildVoiceTab()));
        notificationsPanel = new NotificationsPanel(settings, sounds);
        tabs.addTab("Notifications", notificationsPanel);
        iconPackPanel = new IconPackPanel(settings);
        tabs.addTab("Design", iconPackPanel);
        clientVersionPanel = new ClientVersionPanel(settings);
        tabs.addTab("Client Version", scrollable(clientVersionPanel));

        JPanel buttons = new JPanel(new BorderLayout());
        JPanel right = new JPanel();
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        // OK applies before closing, so saving and the final push to the live objects happen while
        // the window still exists.
        ok.addActionListener(e -> { apply(); close(); });
        cancel.addActionListener(e -> cancel());
        right.add(ok);
        right.add(cancel);
        buttons.add(right, BorderLayout.EAST);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // Escape cancels, exactly like the Cancel button (revert the preview +
        // stop the meter). Without this the dialog only closes via X / ⌘W, and Esc
        // does nothing because JDialog doesn't wire it up by itself.
        Dialogs.closeOnEscape(this, this::cancel);

        // The window listener below stops the meter however the window goes away; after close() it
        // runs a second time, which is harmless because stopMeter finds meterThread already null.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                stopMeter();
            }
        });

        // pack() computes the preferred sizes, then the fixed size replaces the packed one; the
        // minimum keeps the dialog usable, and the scroll panes take over below the forms' natural
        // height.
        pack();
        setSize(new Dimension(480, 540));
        setMinimumSize(new Dimension(420, 360));
        setLocationRelativeTo(owner);

        // Started last so the thread reads the capture device already selected in the combo built
        // above.
        startMeter();
    }

    // ---------------------------------------------------------------- tabs

    private JPanel buildDevicesTab() {
        JPanel p = formPanel();
        GridBagConstraints c = gbc();

        // The combos hold the device lists as they were when the dialog was built.
        List<AudioDevices.Device> ins = AudioDevices.inputDevices();
        List<AudioDevices.Device> outs = AudioDevices.outputDevices();
        inputCombo = new JComboBox<>(ins.toArray(new AudioDevices.Device[0]));
        outputCombo = new JComboBox<>(outs.toArray(new AudioDevices.Device[0]));
        // Falls back to the first entry when the saved id is empty or not in the list.
        selectOrDefault(inputCombo, settings.inputDevice);
        selectOrDefault(outputCombo, settings.outputDevice);
        // Name the routing difference, since both kinds look like devices.
        String deviceHint = "<html>Named devices are PipeWire's, and are routed through it "
                + "(so per-application volume and rerouting keep working).<br>"
                + "<b>ALSA:</b> entries talk to the sound card directly, taking it exclusively.</html>";
        inputCombo.setToolTipText(deviceHint);
        outputCombo.setToolTipText(deviceHint);
        // Cap the width: a combo box grows to fit its longest item, which
        // pushes the label beside it off the dialog.
        limitWidth(inputCombo, FIELD_WIDTH);
        limitWidth(outputCombo, FIELD_WIDTH);

        int row = 0;
        addRow(p, c, row++, new JLabel("Capture device (microphone):"), inputCombo);
        addRow(p, c, row++, new JLabel("Playback device (speakers):"), outputCombo);

        // Sliders show percent while Settings holds a factor: 1.25 becomes 125, and the listeners
        // divide by 100 to get 1.25 back.
        inputGain = new JSlider(0, 200, (int) Math.round(settings.inputVolume * 100));
        outputVol = new JSlider(0, 200, (int) Math.round(settings.outputVolume * 100));
        limitWidth(inputGain, SLIDER_WIDTH);
        limitWidth(outputVol, SLIDER_WIDTH);
        addRow(p, c, row++, new JLabel("Microphone gain:"), inputGain);
        addRow(p, c, row++, new JLabel("Playback volume:"), outputVol);

        // Preview only: the live playback follows every change, including while dragging, and
        // Settings stays untouched until OK.
        outputVol.addChangeListener(e -> {
            if (livePlayback != null) livePlayback.setMasterVolume(outputVol.getValue() / 100.0);
        });
        inputGain.addChangeListener(e -> {
            if (liveMic != null) liveMic.setInputGain(inputGain.getValue() / 100.0);
        });

        // restart the level meter when the capture device changes
        inputCombo.addActionListener(e -> restartMeter());

        // --- noise reduction ---
        c.gridx = 0; c.gridy = row++; c.gridwidth = 2;
        c.insets = new Insets(14, 4, 2, 4);
        p.add(new JLabel("Noise reduction"), c);
        c.insets = new Insets(4, 4, 4, 4);
        c.gridwidth = 1;

        denoiseCheck = new JCheckBox("Remove background noise", settings.denoise);
        denoiseCheck.setToolTipText("Attempt to filter out background noises.");
        denoiseLevel = new JSlider(0, 100, (int) Math.round(settings.denoiserLevel * 100));
        limitWidth(denoiseLevel, SLIDER_WIDTH);
        denoiseLevel.setToolTipText("Higher = more aggressive noise removal.");
        typingCheck = new JCheckBox("Typing attenuation", settings.typingAttenuation);
        typingCheck.setToolTipText("<html><b>Typing attenuation</b> tries to detect and reduce "
                + "the sounds made by typing.</html>");
        agcCheck = new JCheckBox("Automatic gain control (AGC)", settings.agc);
        agcCheck.setToolTipText("<html><b>Automatic gain control</b> normalises your microphone loudness to a"
                + " target level, boosting quiet mics and taming loud ones.</html>");

        c.gridx = 0; c.gridy = row++; c.gridwidth = 2; p.add(denoiseCheck, c); c.gridwidth = 1;
        addRow(p, c, row++, new JLabel("Noise removal level:"), denoiseLevel);
        c.gridx = 0; c.gridy = row++; c.gridwidth = 2; p.add(typingCheck, c);
        c.gridy = row++; p.add(agcCheck, c); c.gridwidth = 1;

        // Pushes all four noise options to the live microphone together and greys out the level
        // slider while denoising is off; the first run below also sends the loaded values once.
        Runnable syncNoise = () -> {
            denoiseLevel.setEnabled(denoiseCheck.isSelected());
            if (liveMic != null) {
                liveMic.setNoiseSuppression(denoiseCheck.isSelected());
                liveMic.setDenoiserLevel(denoiseLevel.getValue() / 100.0);
                liveMic.setTypingAttenuation(typingCheck.isSelected());
                liveMic.setAgc(agcCheck.isSelected());
            }
        };
        denoiseCheck.addActionListener(e -> syncNoise.run());
        typingCheck.addActionListener(e -> syncNoise.run());
        agcCheck.addActionListener(e -> syncNoise.run());
        // The level slider sends only the level, since it never changes which controls are
        // enabled.
        denoiseLevel.addChangeListener(e -> {
            if (liveMic != null) liveMic.setDenoiserLevel(denoiseLevel.getValue() / 100.0);
        });
        syncNoise.run();

        // Absorb the leftover space: anchored fields stay put when the scroll
        // pane is taller than the form instead of being stretched to fill it.
        c.gridx = 0; c.gridy = row; c.weighty = 1; p.add(Box.createGlue(), c);
        return p;
    }

    private JPanel buildVoiceTab() {
        JPanel p = formPanel();
        GridBagConstraints c = gbc();

        vadRadio = new JRadioButton("Voice Activation Detection");
        pttRadio = new JRadioButton("Push-To-Talk");
        contRadio = new JRadioButton("Continuous");
        ButtonGroup group = new ButtonGroup();
        group.add(vadRadio);
        group.add(pttRadio);
        group.add(contRadio);
        // Any mode other than push-to-talk and continuous selects voice activation, so exactly one
        // radio starts selected.
        switch (settings.inputMode) {
            case PUSH_TO_TALK -> pttRadio.setSelected(true);
            case CONTINUOUS -> contRadio.setSelected(true);
            default -> vadRadio.setSelected(true);
        }

        int row = 0;
        c.gridx = 0; c.gridy = row++; c.gridwidth = 2; p.add(vadRadio, c);
        c.gridy = row++; p.add(pttRadio, c);
        c.gridy = row++; p.add(contRadio, c);
        c.gridwidth = 1;

        meter = new LevelMeter();
        // The meter's threshold line starts at the stored gate level and then follows the slider.
        meter.setThreshold(settings.vadThresholdDb);
        c.gridx = 0; c.gridy = row; c.gridwidth = 2;
        c.insets = new Insets(10, 4, 2, 4);
        p.add(new JLabel("Input level (speak to test):"), c);
        row++;
        c.gridy = row; p.add(meter, c);
        c.insets = new Insets(4, 4, 4, 4);
        c.gridwidth = 1;

        row++;
        // The item order must match vadModeIndex and currentVadMode: 0 Automatic, 1 Volume Gate, 2
        // Hybrid.
        vadModeCombo = new JComboBox<>(new String[]{"Automatic", "Volume Gate", "Hybrid"});
        vadModeCombo.setSelectedIndex(vadModeIndex(settings.vadMode));
        vadModeCombo.setToolTipText("<html><b>Automatic</b>: intelligent speech detection."
                + "<br><b>Volume Gate</b>: transmit when loud enough."
                + "<br><b>Hybrid</b>: loud enough <i>and</i> detected as speech.</html>");
        addRow(p, c, row++, new JLabel("Detection:"), vadModeCombo);

        // Gate level in dB from -70 to 0, rounded from the stored value, e.g. -42.6 becomes -43.
        thresholdSlider = new JSlider(-70, 0, (int) Math.round(settings.vadThresholdDb));
        thresholdLabel = new JLabel(Math.round(settings.vadThresholdDb) + " dB");
        // One listener keeps the meter line, the readout and the live microphone on the same
        // value.
        thresholdSlider.addChangeListener(e -> {
            meter.setThreshold(thresholdSlider.getValue());
            thresholdLabel.setText(thresholdSlider.getValue() + " dB");
            if (liveMic != null) liveMic.setThresholdDb(thresholdSlider.getValue());
        });
        addRow(p, c, row++, new JLabel("Volume gate:"), sliderWithLabel(thresholdSlider, thresholdLabel));

        speechSlider = new JSlider(0, 100, (int) Math.round(settings.speechThreshold * 100));
        speechLabel = new JLabel(Math.round(settings.speechThreshold * 100) + "%");
        speechSlider.addChangeListener(e -> {
            speechLabel.setText(speechSlider.getValue() + "%");
            if (liveMic != null) liveMic.setSpeechThreshold(speechSlider.getValue() / 100.0);
        });
        addRow(p, c, row++, new JLabel("Speech threshold:"), sliderWithLabel(speechSlider, speechLabel));

        // The button's text doubles as the display of the chosen key.
        pttKeyButton = new JButton(keyName(pttKey));
        pttKeyButton.addActionListener(e -> capturePttKey());
        addRow(p, c, row++, new JLabel("Push-to-talk key:"), pttKeyButton);

        vadOverPttCheck = new JCheckBox("Also detect voice while push-to-talk", settings.vadOverPtt);
        c.gridx = 0; c.gridy = row++; c.gridwidth = 2; p.add(vadOverPttCheck, c);
        c.gridwidth = 1;

        // --- advanced Opus codec ---
        int kbits = Math.max(MIN_BITRATE_KBITS, Math.min(MAX_BITRATE_KBITS, settings.bitrate / 1000));
        bitrateSlider = new JSlider(MIN_BITRATE_KBITS, MAX_BITRATE_KBITS, kbits);
        bitrateLabel = new JLabel(kbits + " kbit/s");
        // Every codec control goes through pushOpusLive, which rebuilds the full parameter set, so
        // the live encoder also gets the other controls' current values.
        bitrateSlider.addChangeListener(e -> {
            bitrateLabel.setText(bitrateSlider.getValue() + " kbit/s");
            pushOpusLive();
        });
        // A wider value label than the volume sliders: "kbit/s" needs more room than "%".
        addRow(p, c, row++, new JLabel("Opus bitrate:"),
                sliderWithLabel(bitrateSlider, bitrateLabel, 70));
        complexitySlider = new JSlider(0, 10, settings.complexity);
        limitWidth(complexitySlider, SLIDER_WIDTH);
        complexitySlider.addChangeListener(e -> pushOpusLive());
        addRow(p, c, row++, new JLabel("Opus complexity:"), complexitySlider);
        vbrCheck = new JCheckBox("Variable bitrate (VBR)", settings.vbr);
        fecCheck = new JCheckBox("Forward error correction (FEC)", settings.fec);
        musicCheck = new JCheckBox("Music codec (stereo, higher fidelity)", settings.music);
        musicCheck.setToolTipText("<html>Transmits <b>OPUS_MUSIC</b>: stereo when the"
                + " capture device has two channels, and without the voice pre-processing"
                + " (noise removal, typing attenuation, AGC).<br>"
                + "Voice mode (<b>OPUS_VOICE</b>) is mono, as in the official client.</html>");
        vbrCheck.addActionListener(e -> pushOpusLive());
        fecCheck.addActionListener(e -> pushOpusLive());
        musicCheck.addActionListener(e -> pushOpusLive());
        c.gridx = 0; c.gridy = row++; c.gridwidth = 2; p.add(vbrCheck, c);
        c.gridy = row++; p.add(fecCheck, c);
        c.gridy = row++; p.add(musicCheck, c);
        c.gridwidth = 1;

        // Voice detection applies in VAD mode, or in PTT mode with the checkbox on. Automatic uses
        // only the speech threshold, Volume Gate only the dB gate, Hybrid both. Example: PTT with
        // the checkbox on and Volume Gate enables the combo and the gate slider, disables the
        // speech slider and shows the meter line; Continuous disables every detection control and
        // the key button.
        Runnable syncEnabled = () -> {
            boolean vad = vadRadio.isSelected();
            boolean ptt = pttRadio.isSelected();
            boolean vadContext = vad || (ptt && vadOverPttCheck.isSelected());
            Settings.VadMode vm = currentVadMode();
            boolean usesGate = vm != Settings.VadMode.AUTOMATIC;
            boolean usesSpeech = vm != Settings.VadMode.VOLUME_GATE;

            vadModeCombo.setEnabled(vadContext);
            thresholdSlider.setEnabled(vadContext && usesGate);
            speechSlider.setEnabled(vadContext && usesSpeech);
            pttKeyButton.setEnabled(ptt);
            vadOverPttCheck.setEnabled(ptt);
            meter.setShowThreshold(vadContext && usesGate);

            if (liveMic != null) {
                // Push-to-talk wins, then voice activation, else continuous; with one radio
                // selected this matches the mapping in apply().
                liveMic.setMode(ptt ? Settings.InputMode.PUSH_TO_TALK
                        : (vad ? Settings.InputMode.VOICE_ACTIVATION : Settings.InputMode.CONTINUOUS));
                liveMic.setVadMode(vm);
                liveMic.setVadOverPtt(vadOverPttCheck.isSelected());
            }
        };
        vadRadio.addActionListener(e -> syncEnabled.run());
        pttRadio.addActionListener(e -> syncEnabled.run());
        contRadio.addActionListener(e -> syncEnabled.run());
        vadModeCombo.addActionListener(e -> syncEnabled.run());
        vadOverPttCheck.addActionListener(e -> syncEnabled.run());
        // Sets the initial enabled state and sends the loaded mode to the live microphone.
        syncEnabled.run();

        c.gridx = 0; c.gridy = row; c.weighty = 1; p.add(Box.createGlue(), c);
        return p;
    }

    /**
     * Inverse of currentVadMode; every mode other than the first two maps to index 2, Hybrid.
     */
    private static int vadModeIndex(Settings.VadMode m) {
        return switch (m) {
            case AUTOMATIC -> 0;
            case VOLUME_GATE -> 1;
            default -> 2;
        };
    }

    /**
     * Index 0 and 1 map directly; any other index, including -1 for no selection, gives HYBRID.
     */
    private Settings.VadMode currentVadMode() {
        return switch (vadModeCombo.getSelectedIndex()) {
            case 0 -> Settings.VadMode.AUTOMATIC;
            case 1 -> Settings.VadMode.VOLUME_GATE;
            default -> Settings.VadMode.HYBRID;
        };
    }

    /** Standard padded form panel shared by the tabs. */
    private static JPanel formPanel() {
        // FormPanel scrolls vertically once the window is too short.
        JPanel p = new FormPanel();
        // Padding around the form, so it keeps a margin inside a scroll pane that has no border.
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        return p;
    }

    /**
     * The tab content. A form is {@code Scrollable} so it tracks the viewport
     * width but keeps its natural height: when the window is too short it
     * scrolls instead of compressing the rows.
     */
    private static final class FormPanel extends JPanel implements Scrollable {
        /**
         * Every form uses GridBagLayout, which addRow and gbc() are built for.
         */
        FormPanel() {
            super(new GridBagLayout());
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport asks for the whole form, so pack() sizes the scroll pane to show it
            // without scrolling.
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            // 16 px per arrow step, the same step scrollable() sets on the scroll bar.
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A page step scrolls by one visible height.
            return visible.height;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the width keeps the form exactly as wide as the viewport, which matches the
            // disabled horizontal scroll bar.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Not tracking the height keeps the form's natural height, so a short viewport scrolls
            // it rather than compressing the rows.
            return false;
        }
    }

    /**
     * Wraps a tab's form so it scrolls instead of squeezing its rows when the
     * dialog is smaller than the form. The scrollbar only appears on demand.
     */
    private static JScrollPane scrollable(JPanel content) {
        // Vertical scrolling only; widths are handled by FormPanel tracking the viewport.
        JScrollPane sp = new JScrollPane(content,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // No border, so the form's own padding is the only margin.
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(16);
        return sp;
    }

    /** A slider with its live value readout alongside it (tab 2). */
    private static JPanel sliderWithLabel(JSlider slider, JLabel valueLabel) {
        // 48 px fits readouts such as "-70 dB" or "100%".
        return sliderWithLabel(slider, valueLabel, 48);
    }

    private static JPanel sliderWithLabel(JSlider slider, JLabel valueLabel, int labelWidth) {
        JPanel panel = new JPanel(new BorderLayout(6, 0));
        limitWidth(slider, SLIDER_WIDTH);
        panel.add(slider, BorderLayout.CENTER);
        // A fixed label width keeps the slider from shifting as the text changes length, e.g. from
        // "-5 dB" to "-45 dB"; the height is the label's own.
        valueLabel.setPreferredSize(new Dimension(labelWidth, valueLabel.getPreferredSize().height));
        panel.add(valueLabel, BorderLayout.EAST);
        return panel;
    }

    /**
     * Fixes a component's preferred width so a flexible grid column leaves room
     * for the label beside it. A minimum keeps a usable grab area when space is
     * very tight; neither stands in the user's way — the dialog is resizable.
     */
    private static void limitWidth(JComponent comp, int preferredWidth) {
        // Only the width is forced; the height stays whatever the component prefers.
        int height = comp.getPreferredSize().height;
        comp.setPreferredSize(new Dimension(preferredWidth, height));
        comp.setMinimumSize(new Dimension(MIN_FIELD_WIDTH, height));
    }

    /** Live Opus parameters from the Voice-Activation-tab controls. */
    private OpusParameters currentOpusParameters() {
        // Slider kbit/s back to bit/s (64 becomes 64000); packet loss has no control here and
        // comes from Settings.
        return new OpusParameters(
                bitrateSlider.getValue() * 1000,
                complexitySlider.getValue(),
                vbrCheck.isSelected(),
                fecCheck.isSelected(),
                settings.packetLoss,
                musicCheck.isSelected());
    }

    private void pushOpusLive() {
        // Preview only; Settings is written in apply().
        if (liveMic != null) liveMic.setOpusParameters(currentOpusParameters());
    }

    // ---------------------------------------------------------------- PTT key

    private void capturePttKey() {
        // Focus moves to the button so the next key press reaches the listener added below.
        pttKeyButton.setText("Press a key…");
        pttKeyButton.requestFocusInWindow();
        pttKeyButton.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                pttKey = e.getKeyCode();
                pttKeyButton.setText(keyName(pttKey));
                // The listener removes itself after the first press, so later keys typed while the
                // button has focus leave the choice alone.
                pttKeyButton.removeKeyListener(this);
            }
        });
    }

    private static String keyName(int code) {
        // Falls back to "Key " plus the numeric code when no text is available for it.
        String t = KeyEvent.getKeyText(code);
        return (t == null || t.isEmpty()) ? ("Key " + code) : t;
    }

    // ---------------------------------------------------------------- apply

    private void apply() {
        // An empty selection is stored as "", which selectOrDefault treats as no saved device next
        // time.
        settings.inputDevice = comboValue(inputCombo);
        settings.outputDevice = comboValue(outputCombo);
        settings.inputVolume = inputGain.getValue() / 100.0;
        settings.outputVolume = outputVol.getValue() / 100.0;
        settings.denoise = denoiseCheck.isSelected();
        settings.denoiserLevel = denoiseLevel.getValue() / 100.0;
        settings.typingAttenuation = typingCheck.isSelected();
        settings.agc = agcCheck.isSelected();
        // Push-to-talk first, then continuous, otherwise voice activation.
        settings.inputMode = pttRadio.isSelected() ? Settings.InputMode.PUSH_TO_TALK
                : (contRadio.isSelected() ? Settings.InputMode.CONTINUOUS : Settings.InputMode.VOICE_ACTIVATION);
        settings.vadMode = currentVadMode();
        settings.vadThresholdDb = thresholdSlider.getValue();
        settings.speechThreshold = speechSlider.getValue() / 100.0;
        settings.vadOverPtt = vadOverPttCheck.isSelected();
        settings.pushToTalkKey = pttKey;
        // kbit/s from the slider times 1000 gives the stored bit/s.
        settings.bitrate = bitrateSlider.getValue() * 1000;
        settings.complexity = complexitySlider.getValue();
        settings.vbr = vbrCheck.isSelected();
        settings.fec = fecCheck.isSelected();
        settings.music = musicCheck.isSelected();
        // The sub-panels write their own parts of Settings before the single save below, so one
        // save covers every tab.
        notificationsPanel.apply();
        iconPackPanel.apply();
        clientVersionPanel.apply();
        settings.save();
        // Re-sent from the saved values, so the live state matches what was stored, and onApply
        // then runs against the saved settings.
        pushLive();
        if (onApply != null) onApply.run();
    }

    /** Hands the saved settings to the live microphone and playback, which the controls preview. */
    private void pushLive() {
        // The whole microphone state is sent rather than only what changed, so this serves both OK
        // and Cancel.
        if (liveMic != null) {
            liveMic.setMode(settings.inputMode);
            liveMic.setVadMode(settings.vadMode);
            liveMic.setThresholdDb(settings.vadThresholdDb);
            liveMic.setSpeechThreshold(settings.speechThreshold);
            liveMic.setVadOverPtt(settings.vadOverPtt);
            liveMic.setInputGain(settings.inputVolume);
            liveMic.setNoiseSuppression(settings.denoise);
            liveMic.setDenoiserLevel(settings.denoiserLevel);
            liveMic.setTypingAttenuation(settings.typingAttenuation);
            liveMic.setAgc(settings.agc);
            // The Opus parameters are rebuilt from Settings here, not from the sliders.
            liveMic.setOpusParameters(OpusParameters.from(settings));
        }
        if (livePlayback != null) {
            livePlayback.setMasterVolume(settings.outputVolume);
            // The output device is only switched here; the combo has no preview listener.
            livePlayback.setOutputDevice(settings.outputDevice);
        }
    }

    /**
     * Order matters: the sub-panels revert first, then the live objects get the unchanged
     * Settings, then the window closes.
     */
    private void cancel() {
        // discard a previewed notification-sound theme before leaving.
        notificationsPanel.revert();
        // And the previewed icon pack, so the look keeps its applied state.
        iconPackPanel.revert();
        // The Settings object is unchanged because apply() never ran, so the live microphone and
        // playback go back to it from what the controls previewed.
        pushLive();
        close();
    }

    private void close() {
        // The meter is stopped before dispose so its thread ends and releases the capture line.
        stopMeter();
        dispose();
    }

    // ---------------------------------------------------------------- meter

    private void startMeter() {
        // The flag is set before the thread starts, so the loop condition holds on its first
        // check.
        meterRunning = true;
        meterThread = new Thread(this::meterLoop, "settings-meter");
        // A daemon thread, so a running meter does not keep the JVM alive.
        meterThread.setDaemon(true);
        meterThread.start();
    }

    private void restartMeter() {
        // The old thread is not joined; it closes its own line in its finally block once it
        // notices the interrupt.
        stopMeter();
        startMeter();
    }

    private void stopMeter() {
        // Clearing the flag ends the loop at its next check; the interrupt below also ends the old
        // thread after a restart has set the flag again.
        meterRunning = false;
        if (meterThread != null) {
            meterThread.interrupt();
            meterThread = null;
        }
    }

    /** Reads the selected capture device and drives the level meter. */
    private void meterLoop() {
        // The device id is read once; a different selection takes effect through restartMeter.
        String device = comboValue(inputCombo);
        AudioCapture line = null;
        try {
            // Asks for up to MAX_CHANNELS; the count actually delivered comes from line.channels()
            // below.
            line = AudioDevices.openCapture(device, AudioDevices.MAX_CHANNELS);
            line.start();
            int frame = AudioDevices.FRAME_SIZE; // samples per channel in one read
            int channels = line.channels();
            // Interleaved 16-bit samples: one frame of every channel, e.g. two bytes times two
            // channels per sample position for stereo.
            byte[] buf = new byte[frame * Short.BYTES * channels];
            // Gain is read once when the loop starts; 150 gives 1.5, and a missing slider gives
            // 1.0.
            double gain = (inputGain != null) ? inputGain.getValue() / 100.0 : 1.0;
            // The interrupt from stopMeter ends this thread even when a restart has set the shared
            // flag again before the thread saw it cleared.
            while (meterRunning && !Thread.currentThread().isInterrupted()) {
                int n = line.read(buf, 0, buf.length);
                // A short read ends the loop, just as a cleared flag or an interrupt does. Either way
                // the finally block closes the line.
                if (n < buf.length) break;
                double sumSq = 0;
                for (int i = 0; i < frame; i++) {
                    double mono = 0;
                    for (int c = 0; c < channels; c++) {
                        int k = i * channels + c;
                        // Little-endian signed 16-bit: the low byte is masked, the high byte keeps
                        // the sign. Bytes 0x34, 0x12 give 4660, about 0.142; bytes 0x00, 0x80 give
                        // -32768, exactly -1.0.
                        short s = (short) ((buf[2 * k + 1] << 8) | (buf[2 * k] & 0xFF));
                        mono += s / 32768.0;
                    }
                    // Channels are averaged to mono before the gain is applied, so the meter shows
                    // what the gain slider implies.
                    double f = (mono / channels) * gain;
                    sumSq += f * f;
                }
                // RMS over one frame in dBFS: an RMS of 0.1 gives -20 dB and 1.0 gives 0 dB; a
                // gain above 1 can push the level over 0.
                double rms = Math.sqrt(sumSq / frame);
                // Silence is pinned at -100 dB so the logarithm never sees zero.
                double db = rms <= 1e-9 ? -100.0 : 20 * Math.log10(rms);
                // The meter is a Swing component, so the update is posted to the event thread.
                if (meter != null) SwingUtilities.invokeLater(() -> meter.setLevel(db));
            }
        } catch (Exception ex) {
            // device unavailable: stop metering
        } finally {
            if (line != null) line.close();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static GridBagConstraints gbc() {
        // Shared defaults: 4 px spacing, left-aligned, and fields stretched across their cell.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        return c;
    }

    private static void addRow(JPanel p, GridBagConstraints c, int row, JLabel label, Component field) {
        // The label column gets no extra width and the field column all of it; the shared
        // constraints are left at column 1 with weight 1, so full-width rows set gridx to 0
        // themselves.
        c.gridx = 0; c.gridy = row; c.weightx = 0; c.gridwidth = 1;
        p.add(label, c);
        c.gridx = 1; c.weightx = 1;
        p.add(field, c);
    }

    private static void selectOrDefault(JComboBox<AudioDevices.Device> combo, String deviceId) {
        // The first entry whose id equals the saved id wins; an empty or unknown id selects the
        // first entry.
        if (deviceId != null && !deviceId.isEmpty()) {
            for (int i = 0; i < combo.getItemCount(); i++) {
                if (deviceId.equals(combo.getItemAt(i).id())) {
                    combo.setSelectedIndex(i);
                    return;
                }
            }
        }
        combo.setSelectedIndex(0);
    }

    private static String comboValue(JComboBox<AudioDevices.Device> combo) {
        AudioDevices.Device d = (AudioDevices.Device) combo.getSelectedItem();
        // No selection yields "".
        return d == null ? "" : d.id();
    }

}
