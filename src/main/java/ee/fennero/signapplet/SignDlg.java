package ee.fennero.signapplet;

import javax.swing.JDialog;

/**
 * Signing dialog type that CardReaderThread and CardInitReporter accept; nothing opens one.
 */
public class SignDlg extends JDialog
{
}
