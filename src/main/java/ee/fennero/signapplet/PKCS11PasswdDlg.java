/*
 * Presents a Swing dialog that reads PKCS#11 tokens, asks for a PIN, builds and signs an XML
 * SignedDoc around page-supplied data, and hands the result to browser JavaScript. The constructor
 * shows a message card and starts a CardReaderThread, which calls back into cardReadDone to build
 * the login card and pick the card to show: driver install, login or error message. Button
 * handlers in ButCmd drive login and signing via doGetKeys and signData, driver download via
 * doInstallDrivers, or cancellation via cancelDlg. Both the finish and cancel paths end by
 * evaluating a named JavaScript function in the page window.
 */
package ee.fennero.signapplet;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.text.PlainDocument;

import netscape.javascript.JSObject;

/**
 * Component for drawing pin1 dialog
 */
public class PKCS11PasswdDlg extends JDialog {

    /**
     * Page window through which the finish and cancel callbacks are evaluated as JavaScript
     * source.
     */
    private JSObject m_window;
    
    /**
     * Token access used for listing tokens, login, hashing and signing; all digests in the signed
     * XML come from its digest method.
     */
    private SignImpl m_signImpl;
    
    /**
     * Backing document of the password field; it exists only after cardReadDone has built the
     * login card.
     */
    private PlainDocument m_dKeyPasswd;
    /**
     * Token selector, created only when more than one token is found; while it is null, index 0 is
     * used for login and certificate lookup.
     */
    private JComboBox m_cbTokens;
    private CardLayout m_layout;
    /**
     * Card names shared by m_cards.add and m_layout.show; the two must use the same string for a
     * card to be found.
     */
    final static public String clogin = "clogin";
    final static public String cmessage = "cmessage";
    final static public String cdrvinst = "drvinst";
    private JPanel m_cards;
    private JLabel m_lMsg;
    /**
     * Number of tokens from the last reader pass; 0 when the reader returned null.
     */
    private int m_nTokens;
     
    /**
     * Library paths from the reader pass that still need installing; doInstallDrivers downloads
     * each one.
     */
    private Vector m_vecDrivers;
    private String m_baseUrl;
    
    private CardReaderThread m_cardReadThread = null;
    
    /**
     * m_data starts as the text to sign and is replaced by the complete signed XML once signData
     * succeeds.
     */
    private String m_data, m_charset, m_contentType, m_jsFinishFunction, m_jsCancelFunction;
    
    
    /**
     * XML fragments joined in a fixed order by the create* methods; the ids D0, S0,
     * S0-SignedProperties and S0-CERT written here and appended in code must match the Reference
     * URIs, or the references will not resolve.
     */
    final static private String m_shdr1="<?xml version=\"1.0\" encoding=\"UTF-8\"?><SignedDoc format=\"DIGIDOC-XML\" version=\"1.1\">";
    final static private String m_shdr2="<DataFile ContentType=\"";
    final static private String m_shdr3="\" Filename=\"msg.xml\" Id=\"D0\" MimeType=\"text/xml\" Size=\"";
    final static private String m_shdr4="\">";
    final static private String m_shdr5="</DataFile>";
    final static private String m_shdr10="<Signature Id=\"";
    final static private String m_shdr11="\" xmlns=\"http://www.w3.org/2000/09/xmldsig#\">";
    final static private String m_shdr21="</Signature>";
    final static private String m_shdr17="<SignatureValue Id=\"S0-SIG\">";
    final static private String m_shdr18="</SignatureValue>";
    final static private String m_shdr19="<KeyInfo><X509Data><X509Certificate Id=\"S0-CERT\">";
    final static private String m_shdr20="</X509Certificate></X509Data></KeyInfo>";
    final static private String m_shdr22="<Object><QualifyingProperties>";
    final static private String m_shdr23="</QualifyingProperties></Object>";
    final static private String m_shdr12="<SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"></CanonicalizationMethod><SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\"></SignatureMethod>";
    final static private String m_shdr13="</SignedInfo>";
    /**
     * Followed by the referenced id, so a reference to "D0" becomes URI="#D0".
     */
    final static private String m_shdr14="<Reference URI=\"#";
    final static private String m_shdr15="\"><DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"></DigestMethod><DigestValue>";
    final static private String m_shdr16="</DigestValue></Reference>";
    final static private String m_shdr24="<SignedProperties xmlns=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"S0-SignedProperties\" Target=\"#S0\"><SignedSignatureProperties><SigningTime>";
    final static private String m_shdr25="</SigningTime>";
    final static private String m_shdr26="<SigningCertificate><Cert Id=\"S0-CERTINFO\"><CertDigest><DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"></DigestMethod><DigestValue>";
    final static private String m_shdr27="</DigestValue></CertDigest><IssuerSerial>";
    final static private String m_shdr28="</IssuerSerial></Cert>";
    final static private String m_shdr29="</SigningCertificate><SignaturePolicyIdentifier><SignaturePolicyImplied></SignaturePolicyImplied></SignaturePolicyIdentifier><SignatureProductionPlace></SignatureProductionPlace><SignerRole></SignerRole>";
    final static private String m_shdr30="</SignedSignatureProperties><SignedDataObjectProperties></SignedDataObjectProperties></SignedProperties>";
    final static private String m_shdr31="</SignedDoc>";

    /**
     * Shared listener for every button; the command code chosen at construction picks the action.
     * SignExceptions are shown to the user through the label "ERR_" plus their code, and other
     * exceptions are only logged.
     */
    public class ButCmd implements ActionListener {
        private PKCS11PasswdDlg m_dlg;
        final static public int CMD_OK=0;
        final static public int CMD_CANCEL=1;
        /**
         *  Command to download and install drivers
         */
        final static public int CMD_INSTALL=2;
        private PlainDocument m_doc;
        private int m_nCmd;
        ButCmd(PKCS11PasswdDlg dlg,int cmd,PlainDocument doc) {
            m_dlg=dlg;
            m_nCmd = cmd;
            m_doc=doc;
        }
        public void actionPerformed(ActionEvent e) {
            try {
                switch(m_nCmd) {
                case CMD_OK:
                    // Do all PKCS11 impl stuff
                    if(m_dlg.doGetKeys()) {
                        m_dlg.setVisible(false);
                        m_dlg.dispose();                            
                    }
                    break;
                case CMD_CANCEL:
                    // The cancel callback runs before the dialog is disposed.
                    m_dlg.cancelDlg();                        
                    m_dlg.setVisible(false);
                    m_dlg.dispose();
                    break;
                case CMD_INSTALL:
                    // Try to install drivers
                    m_dlg.doInstallDrivers();
                    break;
                default:
                    break;
                }
            } catch (SignException se) {
                String exMsg = LabelsManager.instance().getLabel("ERR_" + se.getCode());
                JOptionPane.showMessageDialog(m_dlg, exMsg,
                    LabelsManager.instance().getLabel("MAIN_TITLE"),
                    JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                System.out.println("ERROR: "+ex.getClass().getName());
                if (ex.getMessage()!=null)
                    System.out.println(" - "+ex.getMessage());
                ex.printStackTrace(System.out);
            }
        }
    }

    /**
     * Constructor
     */
    public PKCS11PasswdDlg(SignImpl signImpl, String baseUrl, String data, String charset, String contentType, String jsFinishFunction, String jsCancelFunction, JSObject window)
        throws SignException {
        m_window=window;
        
        m_data=data;
        m_charset=charset;
        m_contentType=contentType;
        m_jsFinishFunction=jsFinishFunction;
        m_jsCancelFunction=jsCancelFunction;
        
        m_baseUrl = baseUrl;
        m_signImpl = signImpl;
        
        setTitle(LabelsManager.instance().getLabel("PKCS11_DLG_TITLE"));
        setResizable(true);
        
        m_cards = new JPanel(m_layout = new CardLayout());
        getContentPane().add(m_cards, BorderLayout.CENTER);
        
        JPanel panDrivers = new JPanel(new BorderLayout());
        panDrivers.add(new JLabel(LabelsManager.instance().getLabel(
            "DRIVER_INSTALL_DLG_PROMPT"), JLabel.CENTER), BorderLayout.CENTER);
        
        JPanel panDriversBtns = new JPanel(new FlowLayout());
        
        JButton but;
        panDriversBtns.add(but = new JButton(LabelsManager.instance().getLabel("STANDARD_BTN_INSTALL")));
        but.setMnemonic( LabelsManager.instance().getLabel("STANDARD_BTN_INSTALL_MNEMONIC").charAt(0));
        but.addActionListener(new ButCmd(this, ButCmd.CMD_INSTALL, null));
        
        panDriversBtns.add(but = new JButton(LabelsManager.instance().getLabel("STANDARD_BTN_CANCEL")));
        but.setMnemonic( LabelsManager.instance().getLabel("STANDARD_BTN_CANCEL_MNEMONIC").charAt(0));
        but.addActionListener(new ButCmd(this, ButCmd.CMD_CANCEL, null));
        
        panDrivers.add(panDriversBtns, BorderLayout.SOUTH);
        m_cards.add(cdrvinst, panDrivers);
        
        // Message panel
        JPanel panMessage = new JPanel(new BorderLayout());
        m_lMsg = new JLabel("", JLabel.CENTER);

        but = new JButton(LabelsManager.instance().getLabel("STANDARD_BTN_CANCEL"));
        but.setMnemonic( LabelsManager.instance().getLabel("STANDARD_BTN_CANCEL_MNEMONIC").charAt(0));
        but.addActionListener(new ButCmd(this,ButCmd.CMD_CANCEL,null));
        panMessage.add(but, BorderLayout.SOUTH);
        
        panMessage.add(m_lMsg, BorderLayout.CENTER);
        m_cards.add(cmessage, panMessage);
        
        // Display message panel
        showMessage("PROMPT_READ_CARD");

        // pack gives the dialog its size before setVisible, which centres it using that size.
        pack();
        setVisible(true);
        //Start reading the PKCS#11
        m_cardReadThread = new CardReaderThread(m_signImpl, this);
        m_cardReadThread.start();
    }

    /**
     * Called by reader thread when key reading done
     */
    public void cardReadDone(int state, Vector drivers, String[] tokens) {
    
        // Save drivers
        m_vecDrivers = drivers;
        
        // Save tokens      
        m_nTokens = tokens != null ? tokens.length : 0;

        // Construct login page
        JPanel p = new JPanel(new BorderLayout());

        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        JPanel pw = new JPanel(gb);
        JLabel lab;

        gbc.gridwidth = 1;
        if (m_nTokens > 0) {
            lab = new JLabel(LabelsManager.instance().getLabel("PKCS11_DLG_TOKENS"), JLabel.LEFT);
            gb.setConstraints(lab, gbc);
            pw.add(lab);
            
            // REMAINDER ends the grid row, so each label and its field share one line.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            if (m_nTokens > 1) {
                m_cbTokens = new JComboBox(tokens);
                // With two or more tokens the second entry is preselected, so login targets index
                // 1 unless the user changes it.
                if(tokens.length >= 2) m_cbTokens.setSelectedIndex(1);
                gb.setConstraints(m_cbTokens, gbc);
                pw.add(m_cbTokens);
            } else {
                // A single token is shown as plain text; no selector exists, so index 0 is used
                // later.
                lab = new JLabel(tokens[0], JLabel.LEFT);
                gb.setConstraints(lab, gbc);
                pw.add(lab);
            }
        }

        gbc.gridwidth = 1;
        lab = new JLabel(LabelsManager.instance().getLabel("PKCS11_DLG_PASSWD"), JLabel.LEFT);
        gb.setConstraints(lab, gbc);
        pw.add(lab);

        gbc.gridwidth = GridBagConstraints.REMAINDER;

        m_dKeyPasswd = new PlainDocument();
        JPasswordField tw = new JPasswordField(m_dKeyPasswd, "", 20);
        gb.setConstraints(tw, gbc);
        pw.add(tw);

        p.add(pw, BorderLayout.CENTER);

        JButton but;
        JPanel pp = new JPanel(new FlowLayout());
        pp.add(but = new JButton(LabelsManager.instance().getLabel("STANDARD_BTN_OK")));
        but.setMnemonic( LabelsManager.instance().getLabel("STANDARD_BTN_OK_MNEMONIC").charAt(0));
        but.addActionListener(new ButCmd(this, ButCmd.CMD_OK, null));

        // Making OK the default button lets Enter in the password field trigger login.
        but.setDefaultCapable(true);
        getRootPane().setDefaultButton(but);

        pp.add(but = new JButton(LabelsManager.instance().getLabel("STANDARD_BTN_CANCEL")));
        but.setMnemonic( LabelsManager.instance().getLabel("STANDARD_BTN_CANCEL_MNEMONIC").charAt(0));
        but.addActionListener(new ButCmd(this, ButCmd.CMD_CANCEL, null));
        
        p.add(pp, BorderLayout.SOUTH);

        m_cards.add(clogin, p);
        
        pack();

        switch (state) {
            case CardReaderThread.READ_OK:
                if (m_vecDrivers != null && m_vecDrivers.size() > 0) {
                    m_layout.show(m_cards, cdrvinst);
                    break;
                }
                if(m_nTokens > 0) {
                    showPasswordPage();
                    break;
                }
                showMessage("ERR_CERTS_PKCS11");
                break;
            case CardReaderThread.READ_PKCS11_INIT:
                showMessage("ERR_LOAD_DRIVERS");
                break;
            case CardReaderThread.READ_CARD_ERR:
                showMessage("ERR_CERTS_PKCS11");
                break;
            default:
                break;
        }
        // Focus goes to the password field whatever card ends up showing.
        tw.requestFocus();
    }

    /**
     * Shows password page - ready to ask pin
     */
    private void showPasswordPage() {
        try {
            if(m_nTokens == 1 && m_signImpl.hasProtectedAuthPath(0)) {
                if(doGetKeys()) {
                    setVisible(false);
                    dispose();                            
                }      
            } else {
                m_layout.show(m_cards, clogin);
            }
        } catch (Exception e) {
            System.out.println("Error doing!");
        }
    }

    /**
     * 'Logins' selected token
     */
    public boolean doGetKeys() {
        boolean ok = false;
        try {
            String pass = null;
            
            int nTokenIndex = 0;
            // getSelectedIndex is -1 if nothing is selected, and that value is passed on as is.
            if(m_cbTokens != null) nTokenIndex = m_cbTokens.getSelectedIndex();      
            
            if(!m_signImpl.hasProtectedAuthPath(nTokenIndex)) { 
                pass = m_dKeyPasswd.getText(0, m_dKeyPasswd.getLength());
            } else {
                showMessage("PROMPT_SIGN_PINPAD");                
            }
            System.out.println( "Login for token: "+nTokenIndex);
            m_signImpl.selectToken(nTokenIndex, pass);                            
            System.out.println( "Login ok");
            signData();
            ok = true;
        } catch (SignException se) {
            String exMsg = LabelsManager.instance().getLabel("ERR_" + se.getCode());            
            JOptionPane.showMessageDialog(this, exMsg, LabelsManager.instance().getLabel("MAIN_TITLE"), JOptionPane.ERROR_MESSAGE);            
        }catch (Exception e){
            JOptionPane.showMessageDialog(this,
               LabelsManager.instance().getLabel("ERR_CARD_LOGIN"),
                LabelsManager.instance().getLabel("ERR_ERROR"), JOptionPane.ERROR_MESSAGE);            
            System.out.println("ERROR: "+e.getClass().getName());
            if (e.getMessage()!=null)
                System.out.println(" - "+e.getMessage());
            e.printStackTrace(System.out);
        }
        return ok;
    }

    /**
     * Builds the DataFile element holding the payload. Size is the byte length in m_charset, not
     * the character count; for example, a two-letter text with one non-ASCII letter in UTF-8 gives
     * Size 3. EMBEDDED_BASE64 content is Base64 of those bytes; any other type embeds the text
     * decoded back from the same bytes.
     */
    private String createDataFileXML() throws UnsupportedEncodingException {
        StringBuffer datab=new StringBuffer(m_shdr2);
        datab.append(m_contentType);
        datab.append(m_shdr3);
        datab.append(m_data.getBytes(m_charset).length);
        datab.append(m_shdr4);
        if(m_contentType.equals("EMBEDDED_BASE64")) {
            datab.append(Base64Util.encode(m_data.getBytes(m_charset), 0));
        } else datab.append(new String(m_data.getBytes(m_charset), m_charset));
        datab.append(m_shdr5);
        return datab.toString();
    }
    
    /**
     * Builds the Signature element. The signed properties are made first because their hash goes
     * into SignedInfo; SignedInfo is then hashed and that hash is what the token signs. The signed
     * properties string is reused in the Object element, so the hashed text and the embedded text
     * are the same string.
     */
    private String createSignatureXML(byte[] digest, X509Certificate ssCert) throws Exception {
        StringBuffer sigb=new StringBuffer(m_shdr10);
        String sprop=createSignedProperties(ssCert);
        sigb.append("S0");
        sigb.append(m_shdr11);
        String sinfo=createSignedInfo(sprop, digest);
        sigb.append(sinfo);
        // getBytes without a charset uses the platform default encoding.
        byte[] tbs_digest = m_signImpl.digest(sinfo.getBytes());

        byte[] signature_val = m_signImpl.sign(tbs_digest);
        sigb.append(m_shdr17);
        sigb.append(Base64Util.encode(signature_val, 0));
        sigb.append(m_shdr18);
        sigb.append(m_shdr19);
        sigb.append(Base64Util.encode(ssCert.getEncoded(),0));
        sigb.append(m_shdr20);
        sigb.append(m_shdr22);
        sigb.append(sprop);
        sigb.append(m_shdr23);
        sigb.append(m_shdr21);
        return sigb.toString();
    }
    
    /**
     * Builds SignedInfo with two references: one to the DataFile D0 carrying the given data
     * digest, and one to the signed properties carrying the hash computed here. Both digest values
     * are Base64 encoded.
     */
    private String createSignedInfo(String signedProps, byte[] datadig) throws Exception {
        StringBuffer buf=new StringBuffer();

        byte[] hashval=m_signImpl.digest(signedProps.getBytes());
        buf.append(m_shdr12);
        buf.append(m_shdr14);
        buf.append("D0");
        buf.append(m_shdr15);
        buf.append(Base64Util.encode(datadig,0));
        buf.append(m_shdr16);
        buf.append(m_shdr14);
        buf.append("S0-SignedProperties");
        buf.append(m_shdr15);
        buf.append(Base64Util.encode(hashval,0));
        buf.append(m_shdr16);
        buf.append(m_shdr13);
        return buf.toString();
    }
    
    /**
     * Builds SignedProperties with the signing time, a Base64 hash of the DER-encoded signer
     * certificate and the certificate serial number in decimal. The certificate hash lets a
     * verifier tie the signature to this exact certificate.
     */
    private String createSignedProperties(X509Certificate ssCert) throws Exception {
        StringBuffer sprop=new StringBuffer(m_shdr24);
        sprop.append(createSigningTime());
        sprop.append(m_shdr25);
        sprop.append(m_shdr26);
        sprop.append(Base64Util.encode(m_signImpl.digest(ssCert.getEncoded()),  0));
        sprop.append(m_shdr27);
        sprop.append(ssCert.getSerialNumber());
        sprop.append(m_shdr28);
        sprop.append(m_shdr29);
        sprop.append(m_shdr30);
        return sprop.toString();
    }
    
    /**
     * Formats the current instant in UTC as yyyy-MM-dd'T'HH:mm:ss'Z'. Both halves use the same
     * Date, so the date and time parts cannot come from different seconds.
     */
    private String createSigningTime() throws Exception {
        StringBuffer stb=new StringBuffer();
        Date ct=new Date();
        SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        stb.append(fmt.format(ct));
        stb.append("T");
        fmt.applyPattern("HH:mm:ss");
        stb.append(fmt.format(ct));
        stb.append("Z");
        return stb.toString();
    }
    
    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal
     */
    private static String jsEscape(String s) {
        // A null input returns null, which concatenation in signData renders as the text "null".
        if (s == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each character is checked once, so a backslash added here is never escaped again.
            // For example, it's becomes it\'s and a\b becomes a\\b.
            switch (c) {
            case '\\':
                sb.append("\\\\");
                break;
            case '\'':
                sb.append("\\'");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\u2028':
                sb.append("\\u2028");
                break;
            case '\u2029':
                sb.append("\\u2029");
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return sb.toString();
    }
    
    /**
     * Signs with the certificate of the selected token, or token 0 when there is no selector, and
     * replaces m_data with the full SignedDoc. The DataFile XML is hashed as UTF-8 and then
     * wrapped with the Signature element. The token is reset in finally whether signing succeeds
     * or not. A SignException leaves before the callback runs; when signing completes, the finish
     * function is called with the escaped document as its only argument.
     */
    public void signData() throws SignException {
        System.out.println("Sign: begin");
        try {

            byte[] digest= null;
            X509Certificate ssCert=null;

            System.out.println("getCerts()");      
            // A null certificate means the token has nothing to sign with, and it is reported as a
            // certificate error.
            ssCert = m_signImpl.getCert(m_cbTokens != null ? m_cbTokens.getSelectedIndex() : 0);
            if(ssCert != null) {
                StringBuffer datab=new StringBuffer(m_shdr1);
                
                String datafileXML = createDataFileXML();


                // This digest must be taken over exactly the DataFile text appended below, or the
                // D0 reference will not verify.
                digest = m_signImpl.digest(datafileXML.getBytes("UTF-8"));

                datab.append(datafileXML);
                datab.append(createSignatureXML(digest, ssCert));
                datab.append(m_shdr31);
                m_data=datab.toString();
            } else throw new SignException(SignException.ERR_PKCS11_CERTIFICATE, "No certificate", null);
        } catch (SignException se) {
            throw se;
        } catch (Exception e) {
            System.out.println("ERROR: "+e.getClass().getName());
            if (e.getMessage()!=null)
                System.out.println(" - "+e.getMessage());
            e.printStackTrace(System.out);
            // Turns any other failure into a sign error through SignException.handleException.
            SignException.handleException(e, SignException.ERR_SIGN);
        } finally {
            try {
                ConfigManager.instance().resetSignImpl();
            } catch(Exception ex) {
                System.out.println("Error resetting PKCS#11: "+ex);
                ex.printStackTrace(System.out);
            }
            
        }
        // Produces JavaScript of the form finish('...'), which is why the data is escaped for a
        // single-quoted literal.
        String finishFunc = m_jsFinishFunction+"('"+jsEscape(m_data)+"')";
        System.out.println("Calling: "+finishFunc);
        m_window.eval(finishFunc);
        System.out.println("Sign: end"); 
    }
    
    /**
     * Privileged action that downloads one driver library. The file name after the last separator
     * of the local path is appended to the base URL, and the download is written over the local
     * path. For example, with "/" as separator, dir/x.so is fetched from the base URL plus x.so
     * and written to dir/x.so.
     */
    class InstallLibrary implements PrivilegedAction {
    
        private String m_libraryName;
    
        public InstallLibrary(String libName) {
            m_libraryName = libName;
        }
        
        public Object run() {
            String ret = null;
            String file = m_libraryName;                        
            int nIdx = m_libraryName.lastIndexOf(File.separator);
            if(nIdx != -1) {
                file = m_libraryName.substring(nIdx + 1);
            }
            String fullPath = PKCS11PasswdDlg.this.m_baseUrl + file;

            File driverFile = new File(m_libraryName);
            // Any existing file is deleted first. If the delete does not succeed, the file still
            // exists and no download is made, and run returns null.
            if (driverFile.exists()) {
                driverFile.delete();
            }
            if (driverFile.exists() == false) {
                try (InputStream is = new URL(fullPath).openStream();
                    FileOutputStream fo = new FileOutputStream(driverFile)) {
                    int c;

                    // Copies one byte at a time until read returns -1 at end of stream;
                    // try-with-resources closes both streams.
                    while ((c = is.read ()) > -1) {
                        fo.write(c);
                    }                                    
                    
                } catch(Exception e) {                    
                    System.err.println("Error installing library: "+file);
                    // Wrapped as a RuntimeException because run cannot throw checked exceptions;
                    // doInstallDrivers catches it.
                    throw new RuntimeException(e);
                }
                ret = "OK";                            
            }
            return ret;
        }
    }

    /**
     * Installs every pending driver in order, then shows the read-card prompt and starts a new
     * reader thread, whose callback rebuilds the login card. The first failure stops the loop and
     * becomes a SignException with code 123, which ButCmd shows through the label ERR_123.
     * m_vecDrivers must be non-null, as set by cardReadDone. Returns true if at least one install
     * ran; an empty list returns false but still rereads the card.
     */
    public boolean doInstallDrivers() throws SignException {
        boolean ret = false;

        for (int i = 0; i < m_vecDrivers.size(); i++) {

            String library = (String)m_vecDrivers.elementAt(i);                            
            
            try {       
                // doPrivileged runs the action with the privileges of this code rather than those
                // of its callers.
                AccessController.doPrivileged(new InstallLibrary(library));
                ret = true;
            } catch (Throwable ex) {
                System.out.println("Error: "+ex.toString());
                ex.printStackTrace(System.out);
                throw new SignException(123, "wrapper", null);
            }
        }            

        // Redisplay page
        showMessage("PROMPT_READ_CARD");
        
        m_cardReadThread = new CardReaderThread(m_signImpl, this);
        m_cardReadThread.start();

        return ret;
    }
    
    /**
     * Switches to the message card with the label text for the given key. The synchronous update
     * paints it at once, so prompts such as the PIN pad prompt appear before the blocking token
     * call that runs next on the same thread. Any failure is logged by class name only.
     */
    private void showMessage(String msg) {
        try {
            m_lMsg.setText(LabelsManager.instance().getLabel(msg));
            m_layout.show(m_cards, cmessage);
            repaint();
            update(getGraphics());
        } catch (Exception ex) {
            System.out.println("ERROR: "+ex.getClass().getName());
        }
    }
    
    /**
     * Centres the dialog on screen using its current size before showing it. For example, a
     * 400x200 dialog on a 1920x1080 screen is placed at 760,440.
     */
    public void setVisible(boolean show) {
        if(show) {
            Dimension dms = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension dmd = this.getSize();
            setBounds(dms.width / 2 - dmd.width / 2, dms.height / 2 - dmd.height / 2, dmd.width, dmd.height);
        }
        super.setVisible(show);
    }
    
    /**
     * Resets the token and then evaluates the cancel function with no arguments. Each step has its
     * own try, so the page is told about the cancel even if the reset fails.
     */
    public void cancelDlg() {
        try {
            m_signImpl.reset();
        } catch (Exception e) {
            System.out.println("Error resetting PKCS#11: "+e);
            e.printStackTrace(System.out);
        }
        
        try {
            String cancelFunc = m_jsCancelFunction+"()";
            System.out.println("Calling: "+cancelFunc);
            m_window.eval(cancelFunc);      
            System.out.println("Sign: end");         
        } catch(Exception e) {
            System.out.println("Error cancelling dialog: "+e);
            e.printStackTrace(System.out);
        }
    }
}
