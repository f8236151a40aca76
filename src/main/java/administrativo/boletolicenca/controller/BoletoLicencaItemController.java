/*
 * Fills the labels for one boleto item and picks one of four status style classes from the status
 * text and due date. The cell reuses one instance across many rows.
 */
package administrativo.boletolicenca.controller;

import administrativo.boletolicenca.model.BoletoLicencaObjeto;

import norvotor.ui.util.FormatGeral;

import java.time.LocalDate;
import java.util.Locale;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class BoletoLicencaItemController {

    private static final String STATUS_NAO_PAGO = "NÃO PAGO";

    @FXML private Label lblDescricao;
    @FXML private Label lblVencimento;
    @FXML private Label lblDataPagamento;
    @FXML private Label lblStatus;
    @FXML private Label lblValor;

    public void preencher(BoletoLicencaObjeto boleto) {
        lblDescricao.setText(textoOuPadrao(boleto.getNome(), "Boleto da licença do sistema"));
        lblVencimento.setText("Vencimento: " + FormatGeral.formatoData(boleto.getVencimento()));
        lblValor.setText(FormatGeral.formatoDinheiro(boleto.getValor()));

        LocalDate dataPagamento = boleto.getDataPagamento();
        // The label is made unmanaged as well as invisible, so a boleto without a payment date
        // leaves no empty gap in the layout.
        lblDataPagamento.setManaged(dataPagamento != null);
        lblDataPagamento.setVisible(dataPagamento != null);
        lblDataPagamento.setText(
                dataPagamento == null ? "" : "Pagamento: " + FormatGeral.formatoData(dataPagamento)
        );

        String status = textoOuPadrao(boleto.getStatus(), "SEM STATUS");
        lblStatus.setText(status);
        aplicarEstiloStatus(status, boleto.getVencimento());
    }

    private void aplicarEstiloStatus(String status, LocalDate vencimento) {
        // The same label serves different boletos as the cell is reused, so earlier status classes
        // are removed before the new one is added.
        lblStatus.getStyleClass().removeAll(
                "boleto-status-pago",
                "boleto-status-pendente",
                "boleto-status-vencido",
                "boleto-status-neutro"
        );

        lblStatus.getStyleClass().add(classeStatus(status, vencimento, LocalDate.now()));
    }

    /**
     * status must be non-null, which preencher guarantees through the SEM STATUS default. Since
     * NÃO PAGO itself contains PAGO, the first test excludes it explicitly. Examples: " pago "
     * gives pago; NÃO PAGO due yesterday gives vencido; NÃO PAGO due today gives pendente, because
     * isBefore is strict; CANCELADO gives neutro.
     */
    static String classeStatus(String status, LocalDate vencimento, LocalDate hoje) {
        String statusNormalizado = status.trim().toUpperCase(Locale.ROOT);

        if (statusNormalizado.contains("PAGO") && !STATUS_NAO_PAGO.equals(statusNormalizado)) {
            return "boleto-status-pago";
        }

        if (STATUS_NAO_PAGO.equals(statusNormalizado)
                && vencimento != null
                && vencimento.isBefore(hoje)) {
            return "boleto-status-vencido";
        }

        if (STATUS_NAO_PAGO.equals(statusNormalizado)) {
            return "boleto-status-pendente";
        }

        return "boleto-status-neutro";
    }

    private static String textoOuPadrao(String texto, String padrao) {
        return texto == null || texto.isBlank() ? padrao : texto;
    }
}
