/*
 * Builds the main window's menu bar, which holds a View menu and a Help menu. Most items call back
 * into the owning frame, either to switch its visible card by name or to send it a window event.
 * Help items open web pages through DesktopUtils and show an error dialog when that fails. Further
 * builders put together File, Convert and Performance menus, where each spinner change is written
 * to the frame's AppConfig and saved right away.
 */
package com.teldatec.ui;

import com.teldatec.activation.ActivationManager;
import com.teldatec.config.AllData;
import com.teldatec.config.AppConfig;
import com.teldatec.util.DesktopUtils;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

/**
 * Main menu bar for the application with View and Help menus using lightweight Swing components.
 */
public class MainMenuBar extends JMenuBar {
    
    /**
     * Shared by every menu action: it is the target of card switches, the source of AppConfig and
     * the parent for error dialogs.
     */
    private final MainFrame frame;
    private final ActivationManager activationManager;
    
    public MainMenuBar(MainFrame frame, ActivationManager activationManager) {
        this.frame = frame;
        this.activationManager = activationManager;
        setBackground(UIManager.getColor("MenuBar.background"));
        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIConstants.SIDEBAR_DIV));
        
        // Add order sets the left-to-right order in the bar, so View comes before Help.
        add(buildViewMenu());
        add(buildHelpMenu());
    }
    
    private JMenu buildFileMenu() {
        JMenu menu = new JMenu(Lang.get("menu.file"));
        menu.setMnemonic(KeyEvent.VK_F);
        
        JMenuItem openFile = new JMenuItem(Lang.get("menu.open_single"));
        openFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK));
        openFile.addActionListener(e -> frame.showCard("single"));
        
        JMenuItem openBatch = new JMenuItem(Lang.get("menu.open_batch"));
        // Uses the same O key as the single-file item, and adding Shift selects the batch card
        // instead.
        openBatch.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
        openBatch.addActionListener(e -> frame.showCard("batch"));
        
        JMenuItem exit = new JMenuItem(Lang.get("menu.exit"));
        exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_DOWN_MASK));
        // Sends WINDOW_CLOSING instead of disposing directly, so the frame's own close handling
        // runs, just as it does for the title-bar close button.
        exit.addActionListener(e -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        
        menu.add(openFile);
        menu.add(openBatch);
        menu.addSeparator();
        menu.add(exit);
        return menu;
    }
    
    private JMenu buildConvertMenu() {
        JMenu menu = new JMenu("Convert");
        
        menu.add(new JMenuItem("Initialize EPUB3 Stack..."));
        menu.add(new JMenuItem("Initialize PDF Engine..."));
        menu.add(new JMenuItem("Initialize DOCX Sequence..."));
        menu.addSeparator();
        menu.add(new JMenuItem("Manage Conversion Presets..."));
        
        return menu;
    }
    
    private JMenu buildViewMenu() {
        JMenu menu = new JMenu(Lang.get("menu.view"));
        // JMenu.add returns the item it was given, which lets the listener be attached in the same
        // statement.
        menu.add(new JMenuItem(Lang.get("menu.dashboard"))).addActionListener(e -> frame.showCard("dashboard"));
        menu.add(new JMenuItem(Lang.get("menu.queue"))).addActionListener(e -> frame.showCard("queue"));
        menu.add(new JMenuItem(Lang.get("menu.logs"))).addActionListener(e -> frame.showCard("logs"));
        return menu;
    }
    
    private JMenu buildPerformanceMenu() {
        JMenu menu = new JMenu("Performance");
        
        int cores = Runtime.getRuntime().availableProcessors();
        AppConfig config = frame.getConfig();
        
        // Thread count (up to twice the available processors)
        JMenu threadsMenu = new JMenu("Parallel Execution Threads");
        // The model is (initial, min 1, max cores*2, step 1), so 4 cores give a range of 1 to 8. A
        // saved thread count outside that range makes the SpinnerNumberModel constructor throw
        // IllegalArgumentException.
        JSpinner threadSpinner = new JSpinner(new SpinnerNumberModel(config.getThreadCount(), 1, cores * 2, 1));
        threadSpinner.setFont(UIConstants.FONT_BODY);
        threadSpinner.setPreferredSize(new Dimension(80, 30));
        // Fires on every value change, so each arrow click writes and saves the config once.
        threadSpinner.addChangeListener(e -> {
            config.setThreadCount((int) threadSpinner.getValue());
            config.save();
        });
        threadsMenu.add(threadSpinner);
        menu.add(threadsMenu);
        
        // Timeout
        JMenu timeoutMenu = new JMenu("Execution Timeout (Minutes)");
        // The upper bound of 1440 minutes is one day.
        JSpinner timeoutSpinner = new JSpinner(new SpinnerNumberModel(config.getJobTimeoutMinutes(), 1, 1440, 1));
        timeoutSpinner.setFont(UIConstants.FONT_BODY);
        timeoutSpinner.setPreferredSize(new Dimension(80, 30));
        timeoutSpinner.addChangeListener(e -> {
            config.setJobTimeoutMinutes((int) timeoutSpinner.getValue());
            config.save();
        });
        timeoutMenu.add(timeoutSpinner);
        menu.add(timeoutMenu);
        
        menu.addSeparator();
        
        JCheckBoxMenuItem darkMode = new JCheckBoxMenuItem("Enable Dark Mode", config.isDarkMode());
        // The checkbox only takes its starting state from config, and each click calls the frame's
        // toggle without reading the box.
        darkMode.addActionListener(e -> frame.toggleTheme());
        menu.add(darkMode);
        
        return menu;
    }
    
    private JMenu buildHelpMenu() {
        JMenu menu = new JMenu(Lang.get("menu.help"));
        JMenuItem liveChat = new JMenuItem(Lang.get("menu.chat"));
        liveChat.addActionListener(e -> openUrl("http://messenger.providesupport.com/messenger/YOUR_ACCOUNT_ID.html"));
        menu.add(liveChat);
        menu.addSeparator();
        JMenuItem updateSoftware = new JMenuItem(Lang.get("menu.update"));
        updateSoftware.addActionListener(e -> openUrl(AllData.getUpdateUrl()));
        menu.add(updateSoftware);
        return menu;
    }
    
    private void openUrl(String url) {
        // DesktopUtils.openUrl reports failure by returning false, and the localized message has
        // the URL put in place of its {0} placeholder.
        if (!DesktopUtils.openUrl(url)) {
            JOptionPane.showMessageDialog(frame,
                Lang.get("dlg.cannot_open").replace("{0}", url),
                Lang.get("dlg.error_title"),
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
