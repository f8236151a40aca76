/*
 * Lists the current system's license boletos in a single-column table whose cells render each
 * boleto through BoletoLicencaItemCell. A checkbox reloads the list through the service's filter.
 * Selecting a row shows its value and due date, plus a QR code of its qrCode text when it is
 * unpaid. A double-click opens the row's link in the desktop browser.
 */
package administrativo.boletolicenca.controller;

import administrativo.AdministrativoContext;
import administrativo.boletolicenca.model.BoletoLicencaObjeto;
import administrativo.boletolicenca.service.BoletoLicencaService;

import norvotor.ui.util.FormatGeral;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Desktop;
import java.net.URI;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

public class BoletoLicensaBController {

    /**
     * Compared exactly with getStatus here, without the trimming and case folding the item cell
     * applies.
     */
    private static final String STATUS_NAO_PAGO = "NÃO PAGO";

    @FXML private TableView<BoletoLicencaObjeto> tabela;
    @FXML private CheckBox cbBoleto;
    @FXML private Label txvencimento;
    @FXML private Label lblvencimento;
    @FXML private Label txvalor;
    @FXML private Label lblvalor;
    @FXML private Label lblbbboleto;
    @FXML private ImageView imagemQrCode;

    private final BoletoLicencaService service = new BoletoLicencaService();

    @FXML
    private void initialize() {
        inicializarTabela();
        iniciarCampos();
        iniciarEvento();
        carregarTabela();
    }

    private void iniciarCampos() {
        imagemQrCode.setPreserveRatio(true);
        imagemQrCode.setSmooth(true);
        imagemQrCode.setFitWidth(300);
        imagemQrCode.setFitHeight(300);
        // The box is selected before its listener exists, so setting the default does not trigger
        // a load. initialize loads once at its end.
        cbBoleto.setSelected(true);
    }

    private void iniciarEvento() {
        cbBoleto.selectedProperty().addListener((obs, old, newValue) -> carregarTabela());

        // A null new selection, as when the items are cleared, is ignored, so the panel keeps its
        // current content.
        tabela.getSelectionModel().selectedItemProperty().addListener((obs, oldItem, newItem) -> {
            if (newItem != null) {
                atualizarPainelQRCode(newItem);
            }
        });

        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                abrirLinkBoleto();
            }
        });
    }

    private void inicializarTabela() {
        // Columns from the FXML are dropped. The single column passes the whole row object as the
        // cell value. The constrained policy stretches it to the table width, which the cell's
        // width binding then follows.
        tabela.getColumns().clear();

        TableColumn<BoletoLicencaObjeto, BoletoLicencaObjeto> colResumo = new TableColumn<>();
        colResumo.setCellValueFactory(celula -> new ReadOnlyObjectWrapper<>(celula.getValue()));
        colResumo.setCellFactory(coluna -> new BoletoLicencaItemCell());
        colResumo.setSortable(false);

        tabela.getColumns().setAll(colResumo);
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private void carregarTabela() {
        String complemento = service.montarComplementoFiltro(cbBoleto.isSelected());
        limparTabela();
        // Clearing first means an empty result leaves an empty table and a blank panel.
        limparPainelQRCode();

        List<BoletoLicencaObjeto> listBoletos =
                service.carregarBoletos(AdministrativoContext.idSistema, complemento);

        if (!listBoletos.isEmpty()) {
            ObservableList<BoletoLicencaObjeto> observableBoletos =
                    FXCollections.observableArrayList(listBoletos);

            tabela.setItems(observableBoletos);

            // The first element is auto-selected and shown only when it is unpaid. Otherwise
            // nothing is selected and the panel stays blank.
            BoletoLicencaObjeto boletoMaisRecente = listBoletos.get(0);
            if (STATUS_NAO_PAGO.equals(boletoMaisRecente.getStatus())) {
                tabela.getSelectionModel().select(boletoMaisRecente);
                atualizarPainelQRCode(boletoMaisRecente);
            }
        }
    }

    /**
     * Value and due date are set before the QR code, so they stay updated even if encoding fails.
     * That exception is only printed to standard error.
     */
    private void atualizarPainelQRCode(BoletoLicencaObjeto boleto) {
        try {
            lblvalor.setText(FormatGeral.formatoDinheiro(boleto.getValor()));
            lblvencimento.setText(FormatGeral.formatoData(boleto.getVencimento()));

            if (STATUS_NAO_PAGO.equals(boleto.getStatus())) {
                imagemQrCode.setImage(gerarQRCode(boleto.getQrCode(), 300, 300));
            } else {
                imagemQrCode.setImage(null);
            }
        } catch (Exception e) {
            System.err.println("Erro ao gerar QRCode: " + e.getMessage());
        }
    }

    /**
     * Paints each pixel opaque black where the matrix module is set and opaque white elsewhere.
     * Callers here pass 300 by 300, matching the image view's fit size.
     */
    public WritableImage gerarQRCode(String texto, int largura, int altura) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix matrix = writer.encode(texto, BarcodeFormat.QR_CODE, largura, altura);

        WritableImage imagem = new WritableImage(largura, altura);
        PixelWriter pw = imagem.getPixelWriter();

        for (int x = 0; x < largura; x++) {
            for (int y = 0; y < altura; y++) {
                pw.setArgb(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }

        return imagem;
    }

    private void abrirLinkBoleto() {
        try {
            BoletoLicencaObjeto boleto = tabela.getSelectionModel().getSelectedItem();

            // Nothing happens without a selection or a non-empty link. A malformed URI or a browse
            // failure is printed, not shown to the user.
            if (boleto == null || boleto.getLink() == null || boleto.getLink().isEmpty()) {
                return;
            }

            Desktop.getDesktop().browse(new URI(boleto.getLink()));

        } catch (Exception e) {
            System.err.println("Erro ao abrir link: " + e.getMessage());
        }
    }

    private void limparTabela() {
        tabela.getItems().clear();
    }

    private void limparPainelQRCode() {
        lblvalor.setText("");
        lblvencimento.setText("");
        imagemQrCode.setImage(null);
    }
}
