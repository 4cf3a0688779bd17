/*
 * Shows a window listing every command line received, each with a timestamp, and adds a system
 * tray icon whose menu exits the JVM. The label and text buffer exist from construction, so
 * processCommandLine works even before start, while getMainView returns null until start has built
 * the frame.
 */
package com.valraria.client.launcher;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;

public class StubbySampleApp implements StubbyApp
{

    public String appName()
    {
        return "stubby";
    }

    /**
     * Synchronized because the launcher calls it from its main thread and from reader threads; the
     * whole HTML is rebuilt on each call, so the label always shows every line so far.
     */
    public synchronized void processCommandLine(String commandLine)
    {
        // escape markup so the command line is shown as plain text in the html label
        String escaped = String.valueOf(commandLine).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Input a<b appends "<date>  a&lt;b<br>"; a null command line shows as the text null.
        _text.append(new Date()).append("  ").append(escaped).append("<br>");
        _label.setText("<html>" + _text + "</html>");
    }

    public void start()
    {
        _frame = new JFrame("Stubby");
        _frame.add(new JScrollPane(_label));
        // Closing the window ends the JVM, which runs any registered shutdown hooks.
        _frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        _frame.setLocation(100, 100);
        _frame.setSize(800, 400);
        _frame.setVisible(true);
        registerTrayIcon();
    }

    @Override
    public Component getMainView()
    {
        return _frame;
    }

    void registerTrayIcon()
    {
        if (!SystemTray.isSupported())
        {
            logger.debug("System Tray is not supported");
        }
        else
        {
            final SystemTray systemTray = SystemTray.getSystemTray();

            BufferedImage trayIconImage = null;
            try
            {
                // If windows.png is not on the classpath, getResource returns null, ImageIO.read
                // throws, and the wrapping RuntimeException escapes from start.
                URL url = getClass().getClassLoader().getResource("windows.png");
                trayIconImage = ImageIO.read(url);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }

            MouseAdapter mouseListener = new MouseAdapter()
            {

            };

            PopupMenu trayPopupMenu = new PopupMenu();
            MenuItem exitItem = new MenuItem("Exit");
            exitItem.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    logger.debug("Exit from tray menu");
                    System.exit(0);
                }
            });

            trayPopupMenu.add(exitItem);

            final TrayIcon trayIcon = new TrayIcon(trayIconImage, "Tray Demo", trayPopupMenu);

            // Fires on the tray icon's action gesture and only pops up an info balloon.
            ActionListener actionListener = new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    trayIcon.displayMessage("Action Event", "An Action Event Has Been Performed!", TrayIcon.MessageType.INFO);
                }
            };

            trayIcon.setImageAutoSize(true);
            trayIcon.addActionListener(actionListener);
            trayIcon.addMouseListener(mouseListener);
            trayIcon.addMouseMotionListener(mouseListener);

            try
            {
                // A refused tray icon is only logged; the window keeps running.
                systemTray.add(trayIcon);
            }
            catch (AWTException awtException)
            {
                logger.error("TrayIcon could not be added.", awtException);
            }
        }

    }

    Logger logger = LoggerHelper.getLogger();
    JFrame _frame;
    JLabel _label = new JLabel();
    StringBuilder _text = new StringBuilder();

}
