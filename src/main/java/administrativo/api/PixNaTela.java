/*
 * A self-opening JavaFX window that creates a PIX charge and then lets the user poll its status.
 * gerar parses the typed amount, loads company data for the description and payer email, posts a
 * payment, and fills the copy-and-paste text, the QR image and the status label from the reply. It
 * stores the payment id in idPagamento, which verificar later uses to GET the same payment. Both
 * go through enviar, which adds the bearer token and turns any non-2xx reply into an exception.
 * Every failure ends in an alert instead of propagating.
 */
package administrativo.api;

import administrativo.dadosempresa.dao.DadosDaEmpresaDao;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tema;

import core.administrativo.model.DadosDaEmpresaObjeto;
import core.permissao.Permissao;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.json.JSONObject;

/**
 * PIX na tela: gera a cobrança PIX no Mercado Pago com o token da empresa
 * (Permissao.getTokenMercadoPago) e mostra o QR Code e o código copia e cola. O endereço da API
 * vem da propriedade norvotor.mercadopago.url. O construtor abre a janela.
 */
public class PixNaTela extends Stage {

    private static final String URL_API_PADRAO = "https://api.mercadopago.com";

    /**
     * One client serves every request of this window; its 15-second limit covers only connecting,
     * while enviar sets a separate 30-second limit per request.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
    private final TextField txValor = new TextField();
    private final TextField txCopiaECola = new TextField();
    private final ImageView imagemQrCode = new ImageView();
    private final Label lblStatus = new Label();
    /**
     * Null until the first successful gerar; each new charge replaces it, so verificar always
     * checks the latest one.
     */
    private String idPagamento;

    public PixNaTela() {
        setTitle("PIX na tela");
        txValor.setPromptText("Valor (ex.: 25,90)");
        txCopiaECola.setEditable(false);
        imagemQrCode.setFitWidth(300);
        imagemQrCode.setFitHeight(300);
        imagemQrCode.setPreserveRatio(true);

        Button btGerar = new Button("Gerar PIX");
        Button btVerificar = new Button("Verificar pagamento");
        btGerar.setDefaultButton(true);
        btGerar.setOnAction(e -> gerar());
        btVerificar.setOnAction(e -> verificar());

        VBox raiz = new VBox(10, new Label("Valor da cobrança"), new HBox(8, txValor, btGerar),
                imagemQrCode, new Label("PIX copia e cola"), txCopiaECola, new HBox(8, btVerificar, lblStatus));
        raiz.setPadding(new Insets(16));
        raiz.setPrefWidth(360);
        Scene scene = new Scene(raiz);
        Tema.aplicar(scene);
        setScene(scene);
        centerOnScreen();
        // Construction ends by showing the window, so creating the object is enough to open the
        // screen.
        show();
    }

    private void gerar() {
        try {
            String texto = txValor.getText().trim();
            // A comma marks the Brazilian format, so dots are dropped as thousands separators and
            // the comma becomes the decimal point. For example, "1.234,56" becomes "1234.56" and
            // "25,90" becomes "25.90", while "25.90" without a comma is parsed unchanged. Text
            // that is still not a number throws NumberFormatException, which the catch reports.
            BigDecimal valor = new BigDecimal(texto.contains(",") ? texto.replace(".", "").replace(",", ".") : texto);
            // This rejects zero and negatives, so "0,00" fails here before any request is made.
            if (valor.signum() <= 0) {
                throw new IllegalArgumentException("Informe um valor maior que zero");
            }
            DadosDaEmpresaObjeto empresa = new DadosDaEmpresaDao().carregarDadosEmpresa();
            JSONObject corpo = new JSONObject()
                    .put("transaction_amount", valor)
                    .put("description", "Venda " + valorTexto(empresa.getFantasia()))
                    .put("payment_method_id", "pix")
                    .put("payer", new JSONObject().put("email", empresa.getEmail()));
            // A fresh idempotency key per click means each press of Gerar creates a new payment
            // rather than replaying the previous one.
            JSONObject pagamento = enviar(HttpRequest.newBuilder(URI.create(urlApi() + "/v1/payments"))
                    .header("Content-Type", "application/json")
                    .header("X-Idempotency-Key", UUID.randomUUID().toString())
                    .POST(HttpRequest.BodyPublishers.ofString(corpo.toString(), StandardCharsets.UTF_8)));
            // idPagamento is assigned only after transaction_data is found, so a reply missing it
            // leaves the previous id in place.
            JSONObject dados = pagamento.getJSONObject("point_of_interaction").getJSONObject("transaction_data");
            idPagamento = String.valueOf(pagamento.get("id"));
            txCopiaECola.setText(dados.getString("qr_code"));
            // The base64 field is decoded to image bytes in memory; malformed base64 throws and
            // lands in the alert.
            imagemQrCode.setImage(new Image(new ByteArrayInputStream(Base64.getDecoder().decode(dados.getString("qr_code_base64")))));
            lblStatus.setText(pagamento.optString("status"));
        } catch (Exception e) {
            Alerta.mostrarAlerta(this, "Erro ao gerar PIX: " + e.getMessage());
        }
    }

    private void verificar() {
        // Before any charge exists, the button silently does nothing.
        if (idPagamento == null) {
            return;
        }
        try {
            JSONObject pagamento = enviar(HttpRequest.newBuilder(URI.create(urlApi() + "/v1/payments/" + idPagamento)).GET());
            String status = pagamento.optString("status");
            lblStatus.setText(status);
            // Only "approved" triggers the extra notice; every other status just shows in the
            // label.
            if ("approved".equals(status)) {
                Alerta.mostrarInfo(this, "Pagamento PIX aprovado");
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(this, "Erro ao consultar PIX: " + e.getMessage());
        }
    }

    private JSONObject enviar(HttpRequest.Builder requisicao) throws Exception {
        String token = Permissao.getTokenMercadoPago();
        // The token is read on every request, so a token configured while the window is open takes
        // effect on the next click.
        if (token == null || token.isBlank()) {
            throw new IllegalStateException("Token do Mercado Pago não configurado");
        }
        HttpResponse<String> resposta = httpClient.send(requisicao
                        .header("Authorization", "Bearer " + token.trim())
                        .timeout(Duration.ofSeconds(30)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Integer division accepts the whole 2xx range; for example 201 / 100 = 2 passes, while
        // 400 / 100 = 4 throws with the body included.
        if (resposta.statusCode() / 100 != 2) {
            throw new IllegalStateException("HTTP " + resposta.statusCode() + " " + resposta.body());
        }
        return new JSONObject(resposta.body());
    }

    private String urlApi() {
        return System.getProperty("norvotor.mercadopago.url", URL_API_PADRAO);
    }

    private String valorTexto(String valor) {
        // Keeps the description from reading "Venda null" when the company has no trade name.
        return valor == null ? "" : valor;
    }
}
