/*
 * Lists the license payment slips stored for the current system id in `tbl_boleto`, optionally
 * only the pending ones. Next to the list it shows the due date, amount and PIX QR code of the
 * last listed slip when that slip is unpaid. `refresh()` queries the database, turns each record
 * into a `BoletoRow` of ready-made strings, and refills the observable list behind the table. It
 * runs once before the window is shown and again on every checkbox toggle. Double-clicking a row
 * opens that slip's link in the desktop browser.
 */
package administrativo.licenca.legacy;

import administrativo.AdministrativoContext;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import conexao.conexaoWelviVio;

import core.model.TemaAplicacao;

import java.awt.Color;
import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class VisualizarBoleto extends Stage
{

    private final TableView<BoletoRow> tabela = new TableView<>();
    /**
     * Backing list of the table; `refresh()` clears and refills it, and the table updates through
     * the binding.
     */
    private final ObservableList<BoletoRow> dados = FXCollections.observableArrayList();
    private final CheckBox chkAbertos = new CheckBox("Somente os Boletos Pendentes");

    private final Label lblVencimento = new Label("Vencimento:");
    private final Label lblValor = new Label("Valor:");
    private final Label lblTituloPix = new Label("Ou pague pelo QRCODE PIX");
    private final ImageView imgQR = new ImageView();

    /**
     * Formats both due and payment dates as day/month/year; null dates become empty strings in
     * `refresh()`.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

    public VisualizarBoleto(Window owner)
    {
        setTitle("Boletos da licença do sistema");
        if (owner != null)
        {
            initOwner(owner);
            initModality(Modality.WINDOW_MODAL);
        }
        getIcons().add(new javafx.scene.image.Image(getClass().getResourceAsStream("/imagens/icone da janela.png")));

        // The close request is not consumed, so this window always closes, unlike the
        // blocked-access warning.
        setOnCloseRequest(e -> close());

        // The property names must match `BoletoRow` getters (for example "vencimento" maps to
        // `getVencimento`), because `PropertyValueFactory` finds them by name; a mismatch leaves
        // the column empty.
        TableColumn<BoletoRow, String> cVenc = col("Vencimento", "vencimento", 120);
        TableColumn<BoletoRow, String> cDesc = col("Descricao", "descricao", 220);
        TableColumn<BoletoRow, String> cVal = col("Valor", "valor", 90);
        TableColumn<BoletoRow, String> cStat = col("Status", "status", 110);
        TableColumn<BoletoRow, String> cDtPg = col("Data do Pagamento", "dataPagamento", 150);

        tabela.getColumns().addAll(cVenc, cDesc, cVal, cStat, cDtPg);
        tabela.setItems(dados);
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(tabela, Priority.ALWAYS);

        tabela.setRowFactory(tv -> {
            TableRow<BoletoRow> row = new TableRow<>();
            row.setOnMouseClicked(ev -> {
                // Empty filler rows have no item, so they are skipped. Any exception from a null
                // link, a bad URI or an unsupported desktop is discarded, and nothing opens.
                if (ev.getClickCount() == 2 && !row.isEmpty())
                {
                    try
                    {
                        Desktop.getDesktop().browse(new URI(row.getItem().getLink()));
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            });
            return row;
        });

        lblTituloPix.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: white;");
        lblVencimento.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: white;");
        lblValor.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: white;");

        // Display size matches the 300x300 matrix that `refresh()` asks `qrToImage` to produce.
        imgQR.setFitWidth(300);
        imgQR.setFitHeight(300);
        imgQR.setPreserveRatio(true);

        VBox direita = new VBox(12, lblTituloPix, lblVencimento, lblValor, imgQR);
        direita.setPadding(new Insets(12));
        direita.setAlignment(Pos.TOP_LEFT);

        Label l1 = new Label("Pagamentos de boletos serão compensados no próximo dia útil, QRCODE Pix em 5 minutos");
        Label l2 = new Label("A liberação do sistema é automática após a compensação do pagamento.");
        Label l3 = new Label("Clique duas vezes na linha para visualizar o boleto no navegador.");

        l1.setStyle("-fx-text-fill: white;");
        l2.setStyle("-fx-text-fill: white;");
        l3.setStyle("-fx-text-fill: white;");

        // Starts filtered to pending slips; every toggle reloads from the database.
        chkAbertos.setSelected(true);
        chkAbertos.setStyle("-fx-text-fill: white;");
        chkAbertos.setOnAction(e -> refresh());

        VBox topo = new VBox(6,
                l1,
                new VBox(new HBox(8, l2, chkAbertos)),
                l3
        );
        topo.setPadding(new Insets(8));

        BorderPane root = new BorderPane();
        root.setTop(topo);
        root.setCenter(tabela);
        root.setRight(direita);
        root.setPadding(new Insets(8));

        // Only when a theme color is set is it copied into an inline CSS background. For example,
        // Color(30,60,90) becomes `rgb(30,60,90)`.
        if (TemaAplicacao.corInterno != null)
        {
            Color c = TemaAplicacao.corInterno;
            String bg = String.format("-fx-background-color: rgb(%d,%d,%d);", (int) c.getRed(), (int) c.getGreen(), (int) c.getBlue());
            root.setStyle(bg);
        }

        Scene scene = new Scene(root, 980, 560);
        setScene(scene);

        // Loads the rows before `show()` so the first frame already has data.
        refresh();
        centerOnScreen();
        show();
    }

    /**
     * Builds a text column bound by name to a `BoletoRow` getter, with a minimum width in pixels.
     */
    private TableColumn<BoletoRow, String> col(String title, String prop, double minW)
    {
        TableColumn<BoletoRow, String> c = new TableColumn<>(title);
        c.setCellValueFactory(new PropertyValueFactory<>(prop));
        c.setMinWidth(minW);
        return c;
    }

    /**
     * Maps the numeric `pagostatus` code to display text, and any unknown code to "". `refresh()`
     * compares against "NÃO PAGO", so changing that text means changing both places.
     */
    private String status(int s)
    {
        return switch (s)
        {
            case 0 ->
                "NÃO PAGO";
            case 1 ->
                "PAGO";
            case 2 ->
                "CANCELADO";
            case 3 ->
                "ARQUIVADO";
            default ->
                "";
        };
    }

    private void refresh()
    {
        dados.clear();
        // When the checkbox is selected, only status 0 is kept, which `status()` shows as "NÃO
        // PAGO".
        String comp = chkAbertos.isSelected() ? " and pagostatus = 0 " : "";
        try (conexaoWelviVio cx = new conexaoWelviVio())
        {
            // Results are sorted by due date and capped at 24 rows, so the last row is the latest
            // due date among those 24, not necessarily the latest overall. For example, with 30
            // pending slips, the last shown is the 24th oldest.
            cx.codSQL("select datapagamento, vencimento, nome, cpf, link, valor, pagostatus, qrcode, id_sistema from tbl_boleto where id_sistema = '" + AdministrativoContext.idSistema + "' " + comp + " order by vencimento limit 24");
            while (cx.rs.next())
            {
                String venc = cx.rs.getDate("vencimento") != null ? df.format(cx.rs.getDate("vencimento")) : "";
                String nome = cx.rs.getString("nome");
                String valor = cx.rs.getString("valor");
                String stat = status(cx.rs.getInt("pagostatus"));
                String link = cx.rs.getString("link");
                String qr = cx.rs.getString("qrcode");
                String dtPag = cx.rs.getDate("datapagamento") != null ? df.format(cx.rs.getDate("datapagamento")) : "";

                dados.add(new BoletoRow(venc, nome, valor, stat, link, qr, dtPag));
            }

            // O PIX exibido é o do último boleto da lista, quando ainda não pago
            if (!dados.isEmpty())
            {
                // The PIX panel follows only this row; older unpaid rows never show their QR code.
                BoletoRow last = dados.get(dados.size() - 1);
                // With the pending filter on, every row has this status, so the panel is always
                // filled when the list is not empty.
                if ("NÃO PAGO".equals(last.getStatus()))
                {
                    lblVencimento.setText("Vencimento: " + last.getVencimento());
                    lblValor.setText("Valor: " + last.getValor());
                    // A blank `qrcode` makes `qrToImage` return null, which clears the image while
                    // the date and amount are still shown.
                    imgQR.setImage(qrToImage(last.getQrcode(), 300, 300));
                }
                else
                {
                    // Reset to bare captions so values from an earlier refresh do not linger.
                    lblVencimento.setText("Vencimento:");
                    lblValor.setText("Valor:");
                    imgQR.setImage(null);
                }
            }
            else
            {
                lblVencimento.setText("Vencimento:");
                lblValor.setText("Valor:");
                imgQR.setImage(null);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private Image qrToImage(String text, int w, int h) throws WriterException, IOException
    {
        if (text == null || text.isBlank())
        {
            return null;
        }

        QRCodeWriter qr = new QRCodeWriter();
        BitMatrix m = qr.encode(text, BarcodeFormat.QR_CODE, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(m, "PNG", out);
        return new Image(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Read-only row for the table; every field is already a display string: formatted dates, raw
     * amount text and status text.
     */
    public static class BoletoRow
    {

        private final String vencimento;
        private final String descricao;
        private final String valor;
        private final String status;
        private final String link;
        private final String qrcode;
        private final String dataPagamento;

        public BoletoRow(String vencimento, String descricao, String valor, String status, String link, String qrcode, String dataPagamento)
        {
            this.vencimento = vencimento;
            this.descricao = descricao;
            this.valor = valor;
            this.status = status;
            this.link = link;
            this.qrcode = qrcode;
            this.dataPagamento = dataPagamento;
        }

        public String getVencimento()
        {
            return vencimento;
        }

        public String getDescricao()
        {
            return descricao;
        }

        public String getValor()
        {
            return valor;
        }

        public String getStatus()
        {
            return status;
        }

        public String getDataPagamento()
        {
            return dataPagamento;
        }

        public String getLink()
        {
            return link;
        }

        public String getQrcode()
        {
            return qrcode;
        }
    }

}
