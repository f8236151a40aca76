/*
 * Shows a receipt in a read-only list. carregar runs the XML through ConverteXML in screen mode
 * into a Swing list model and copies each line into the JavaFX list bound to the ListView.
 * setStage takes over the window's close request so closing goes through fechar, which hands focus
 * back to the parent stage.
 */
package pdv.cupom.controller;

import impressao.pdv.ConverteXML;

import java.io.IOException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import javax.swing.DefaultListModel;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CupomController {
    
    @FXML private ListView<String>  tabela;
    private Stage stage;
    private Stage stagePai;
    private ObservableList<String> modelExibeDetalhe;
    
    
    @FXML
    private void initialize() {
        modelExibeDetalhe = FXCollections.observableArrayList();
        tabela.setItems(modelExibeDetalhe);   
        // A monospaced font keeps the receipt's fixed-width columns aligned.
        tabela.setStyle("-fx-font-family: 'Courier New';"
                       +"-fx-font-size: 12px;"
                       +"-fx-control-inner-background: #FFFFCC;" // fundo da ListView
        );
    }
    
    /**
     * Needs initialize to have run, since it fills modelExibeDetalhe; earlier lines are cleared,
     * so a second call replaces rather than appends.
     */
    public void carregar(String xml, Stage stagePai) 
            throws SAXException, IOException, ParserConfigurationException {
        this.stagePai = stagePai;
        DefaultListModel<String> modelSwing = new DefaultListModel<>();
        // Converter ECF
        new ConverteXML(xml, ConverteXML.TipoDeImpressao.TELA, modelSwing);
        // Copiar para o ObservableList
        modelExibeDetalhe.clear();
        for (int i = 0; i < modelSwing.size(); i++) {
            modelExibeDetalhe.add(modelSwing.get(i));
        }
    }
    
    public void setStage (Stage stage) {
        this.stage = stage;
        this.stage.setResizable( false );
        this.stage.setOnCloseRequest(e -> {
          fechar();
          // Consuming the event stops the default close, leaving fechar to close the window and
          // refocus the parent.
          e.consume();
      });
    }
    
    private void fechar() {
        this.stage.close();
        if (stagePai != null)  {
            stagePai.requestFocus();
        }
    }
}
