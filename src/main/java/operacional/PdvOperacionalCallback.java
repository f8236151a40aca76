/*
 * Declares what a PDV screen offers operational code beyond NfcePdvCallback: its grid window,
 * reset, setGo and loading order data through a connection.
 */
package operacional;

import fiscal.nfe.NfcePdvCallback;

import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JFrame;

public interface PdvOperacionalCallback extends NfcePdvCallback {

    JFrame getGrid();

    void reset();

    void setGo(boolean go);

    void setInformações(int idPedido, Connection cx) throws SQLException;

    void setInformaçõesNFCe(JFrame grid, int idPedido, String modelo, Connection cx) throws SQLException;
}
