/*
 * Swing test client for a translation service: it logs into an XMPP server, asks a chosen service
 * address for its language pairs, and sends typed text as chat translation requests for the
 * selected pair. The constructor builds the form, logs in, creates a chat-message collector and
 * starts a thread running run. That loop reads every reply from the collector and writes
 * translation answers, failures and other messages to the text area, or fills the pair list from a
 * pairs reply. Set, or Enter in the address field, must come first, since it sets the target
 * address and loads the pairs a request needs.
 */
package org.mitre.xtrim.translation;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.mitre.xtrim.session.TranslationParameters;

/**
 * Implements TranslationParameters, whose constants such as M_TYPE, SRC_LANG and
 * TRANSLATION_REQUEST are used unqualified; Runnable supplies the reply-reading loop.
 */
public class WrapperTester
        extends JFrame
        implements Runnable, TranslationParameters {

    private XMPPConnection con = null;
    /**
     * Address of the translation service; stays null until Set is pressed and then holds the
     * trimmed field text.
     */
    private String wrapper = null;
    private String sL = null;
    private String dL = null;
    /**
     * Collects only chat-type messages; the run loop is its sole reader.
     */
    private PacketCollector collector = null;

    /** Creates the form, logs in and starts listening for replies */
    public WrapperTester (String login, String pass, String host)
            throws Exception{
        // The form is built before connecting, so a failed connection or login throws out of the
        // constructor and main never shows the window.
        initComponents ();
        setSize(640,480);
        // Only the host is given, leaving the port and service to the library's defaults; login
        // passes no resource name.
        con = new XMPPConnection (host);
        con.login (login, pass);
        // Created after login; chat messages are collected from here on and read by the thread
        // started next.
        collector = con.createPacketCollector(
                new MessageTypeFilter (Message.Type.CHAT));
        // A non-daemon thread whose loop never ends, so the process exits only through
        // System.exit, as in exitForm.
        Thread forever = new Thread (this);
        forever.start ();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        west = new JPanel();
        wrapperLabel = new JLabel();
        wrapperField = new JTextField();
        goButton = new JButton();
        statusLabel = new JLabel();
        jScrollPane1 = new JScrollPane();
        pairList = new JList<>();
        center = new JPanel();
        entry = new JPanel();
        entryLabel = new JLabel();
        chatField = new JTextField();
        display = new JScrollPane();
        outArea = new JTextArea();

        // The content pane holds two cells in one row: the west control column and the center chat
        // area.
        getContentPane().setLayout(new GridBagLayout());

        // Add a WindowListener for the close box
        addWindowListener(new WindowCloser(this));

        west.setLayout(new GridBagLayout());

        wrapperLabel.setText("Wrapper:");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        west.add(wrapperLabel, gridBagConstraints1);

        // Preset service address; Set or Enter sends the pairs request to whatever the field holds
        // at that moment.
        wrapperField.setText("translator1@xmpp.example");
        wrapperField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                wrapperFieldActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 1.0;
        west.add(wrapperField, gridBagConstraints1);

        goButton.setText("Set");
        goButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                goButtonActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        west.add(goButton, gridBagConstraints1);

        statusLabel.setText("Waiting...");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 7;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        west.add(statusLabel, gridBagConstraints1);

        pairList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(pairList);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.gridwidth = 2;
        // gridy 2 with gridheight 5 covers rows 2 to 6, so the status label placed at gridy 7 sits
        // directly below the list.
        gridBagConstraints1.gridheight = 5;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        west.add(jScrollPane1, gridBagConstraints1);

        // The west column keeps the default weightx of 0, so all extra width goes to the center
        // panel with weightx 0.9, while both stretch vertically.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weighty = 1.0;
        getContentPane().add(west, gridBagConstraints1);

        center.setLayout(new BorderLayout());

        entry.setLayout(new GridBagLayout());

        entryLabel.setText("Message:");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        entry.add(entryLabel, gridBagConstraints1);

        chatField.setColumns(20);
        chatField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chatFieldActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 1.0;
        entry.add(chatField, gridBagConstraints1);

        center.add(entry, BorderLayout.SOUTH);

        // No horizontal scroll bar; with line and word wrapping on, long replies wrap at word
        // boundaries instead.
        display.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        outArea.setEditable(false);
        outArea.setLineWrap(true);
        outArea.setWrapStyleWord(true);
        display.setViewportView(outArea);

        center.add(display, BorderLayout.CENTER);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 0.9;
        gridBagConstraints1.weighty = 1.0;
        getContentPane().add(center, gridBagConstraints1);

        // pack sizes the frame to its contents; the constructor then overrides that with 640 by
        // 480.
        pack();
    }

    /**
     * Builds a translation request from the selected pair and the field text. A pair entry is
     * split on whitespace, so en fr gives source en and destination fr. The current time in
     * milliseconds becomes the thread ID and is printed in brackets, so answers, which show the
     * same ID, can be matched to their request.
     */
    private void chatFieldActionPerformed(ActionEvent evt) {
        String pair = (String) pairList.getSelectedValue ();
        if (pair == null) {
            statusLabel.setText ("Please select a language pair");
            return;
        }
        StringTokenizer t = new StringTokenizer (pair);
        String src = t.nextToken ();
        String dst = t.nextToken ();

        Message m = new Message (wrapper, Message.Type.CHAT);
        m.setProperty (M_TYPE, TRANSLATION_REQUEST);
        m.setProperty (SRC_LANG, src);
        m.setProperty (DST_LANG, dst);
        m.setThread (String.valueOf (System.currentTimeMillis ()));

        String s = chatField.getText ();
        // The field is cleared before sending so the next message can be typed, and the sent text
        // is echoed locally with its thread ID.
        chatField.setText ("");
        m.setBody (s);
        con.sendPacket (m);
        outArea.append (
                new StringBuffer ("[").append (m.getThread ()).append (
                        "] ").append (s).append ("\n").toString ());
    }

    /**
     * Sends a chat message marked PAIRS_INFO to the address in the field; the reply is handled
     * asynchronously in run, which fills the list and updates the status label.
     */
    private void goButtonActionPerformed(ActionEvent evt) {
        statusLabel.setText ("Checking language pair support...");
        wrapper = wrapperField.getText ().trim ();
        Message m = new Message (wrapper , Message.Type.CHAT);
        m.setProperty (M_TYPE, PAIRS_INFO);
        m.setBody ("pairs");
        con.sendPacket (m);
    }

    /**
     * Enter in the address field behaves the same as the Set button.
     */
    private void wrapperFieldActionPerformed(ActionEvent evt) {
        goButtonActionPerformed (evt);
    }

    /** Exit the Application */
    final void exitForm(WindowEvent evt) {
        System.exit (0);
    }

    // Variables declaration
    private JPanel center;
    private JTextField chatField;
    private JScrollPane display;
    private JPanel entry;
    private JLabel entryLabel;
    private JButton goButton;
    private JScrollPane jScrollPane1;
    private JTextArea outArea;
    private JList pairList;
    private JLabel statusLabel;
    private JPanel west;
    private JTextField wrapperField;
    private JLabel wrapperLabel;
    // End of variables declaration

    /**
     * @param args the command line arguments
     */
    public static void main (String args[]) {
        try {
            BufferedReader r = new BufferedReader (
                    new InputStreamReader (System.in));
            System.out.print ("Login: ");
            String login = r.readLine ();
            System.out.print ("Password: ");
            String pass = r.readLine ();
            System.out.print ("Host: ");
            String host = r.readLine ();
            WrapperTester wt = new WrapperTester (login, pass, host);
            wt.setVisible (true);
        } catch (Exception e) {
            e.printStackTrace (System.err);
        }
    }

    // Handles incoming chat packets forever
    public void run () {
        while (true) {
            // nextResult blocks until the collector holds a chat message.
            Packet p = collector.nextResult ();
            System.out.println (
                    new StringBuffer ("WrapperTester dealing with:\n").append (
                            p.toXML ()).toString ());
            // Dispatches on the M_TYPE property; equalsIgnoreCase returns false for a null
            // argument, so a message without M_TYPE falls through to the non wrapper branch.
            if (p instanceof Message) {
                Message m = (Message) p;
                if (TRANSLATION_ANSWER.equalsIgnoreCase (
                        (String) m.getProperty (M_TYPE))) {
                    // A FAILURE result type prints only the sender, the thread ID and ERROR; any
                    // other result type prints the sender, the language pair, the thread ID and
                    // the translated body.
                    if (FAILURE.equalsIgnoreCase (
                            (String) m.getProperty (RES_TYPE))) {
                        outArea.append(
                                new StringBuffer (String.valueOf (m.getFrom()))
                                		.append("[ ")
                                		.append(m.getThread())
                                		.append("]: ERROR")
                                .toString ());
                        outArea.append ("\n");
                    } else {
                        String src = (String) m.getProperty (SRC_LANG);
                        String dst = (String) m.getProperty (DST_LANG);
                        outArea.append (
                                new StringBuffer (String.valueOf (m.getFrom ())).append (
                                        " (").append (src).append ("->").append (
                                        dst).append (") [").append (
                                        m.getThread ()).append ("]: ").append (
                                        m.getBody ()).toString ());
                        outArea.append ("\n");
                    }
                } else if (PAIRS_INFO.equalsIgnoreCase (
                        (String) m.getProperty (M_TYPE))) {
                    // The body lists one pair per line: a body with en fr and en de on two lines
                    // becomes two list entries, each later split into source and destination by
                    // chatFieldActionPerformed.
                    String pairs = m.getBody ();
                    StringTokenizer t = new StringTokenizer (pairs, "\n");
                    Vector v = new Vector ();
                    while (t.hasMoreTokens ()) {
                        v.add (t.nextToken ());
                    }
                    // the list and label are changed on the event thread
                    SwingUtilities.invokeLater (new Runnable () {
                        public void run () {
                            pairList.setListData (v);
                            statusLabel.setText (
                                    "Select a language pair and enter text to translate.");
                        }
                    });
                } else {
                    outArea.append (new StringBuffer (String.valueOf (m.getFrom ())).append (
                            " (non wrapper): ").append (m.getBody ()).toString ());
                    outArea.append ("\n");
                }
            }
        }
    }

    /**
     * Routes the window's close box to exitForm, which ends the process.
     */
    final class WindowCloser extends WindowAdapter {
        final WrapperTester tester;
        WindowCloser(WrapperTester wt) {
            this.tester = wt;
        }
        public void windowClosing(WindowEvent evt) {
            tester.exitForm(evt);
        }
    }
}
