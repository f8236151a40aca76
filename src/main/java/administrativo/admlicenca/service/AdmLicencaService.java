/*
 * Backs the license screen with two independent operations. salvarChaveManual checks a typed key
 * against the system id through CodigoValidacao and, on a match, stores a derived code through
 * LicencaDao. assinarPlano posts a JSON subscription request to the plan server, authenticated
 * with the static AdministrativoContext.token and carrying AdministrativoContext.idSistema.
 * isAtalhoCliente lets a caller recognise the "cliente" word before treating the input as a key.
 * No state is kept between calls apart from the DAO instance.
 */
package administrativo.admlicenca.service;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.dao.LicencaDao;

import com.google.gson.JsonObject;

import core.licenca.CodigoValidacao;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Regras da tela de licença: chave manual (conferida por CodigoValidacao, como InfLicenue7a) e
 * assinatura de plano no servidor de planos (endereço na propriedade norvotor.plano.url).
 */
public class AdmLicencaService {

    /**
     * Used only when the norvotor.plano.url system property is unset, so tests or other installs
     * can point elsewhere without rebuilding.
     */
    private static final String URL_PLANO_PADRAO = "https://app.crm-servidor.example/crm-v1/plano/assinar";

    private final LicencaDao licencaDao = new LicencaDao();

    /** O código "cliente" não é chave: abre a assinatura de plano. */
    public boolean isAtalhoCliente(String codigo) {
        // The match is exact after trimming, so " cliente " counts but "Cliente" does not.
        return codigo != null && codigo.trim().equals("cliente");
    }

    /**
     * Grava em tbl_validacao o código gerado da chave quando ela confere com o idSistema; false
     * quando não confere. Chave curta ou não numérica lança exceção.
     */
    public boolean salvarChaveManual(String codigo, String idSistema) throws Exception {
        // Null becomes an empty string, so the integrity check always receives a non-null key.
        String chave = codigo == null ? "" : codigo.trim();
        CodigoValidacao validacao = new CodigoValidacao();
        if (!validacao.integridadeCodigoManual(chave, idSistema)) {
            return false;
        }
        // Only the first eight characters feed gerarCodigo: a 12-character key uses characters 0
        // to 7, while a 5-character key is used whole because of Math.min.
        licencaDao.inserirValidacao(validacao.gerarCodigo(chave.substring(0, Math.min(8, chave.length()))));
        return true;
    }

    /**
     * Pede ao servidor de planos a assinatura com o dia de vencimento escolhido. Lança exceção
     * sem token ou quando o servidor não responde 200.
     */
    public void assinarPlano(int diaVencimento, String dataValidade) throws Exception {
        String token = AdministrativoContext.token;
        // The literal "SEM TOKEN" is rejected like a missing one, so no request is sent with it as
        // a bearer value.
        if (token == null || token.isBlank() || "SEM TOKEN".equals(token)) {
            throw new Exception("Sem token de acesso ao servidor de planos.");
        }
        JsonObject corpo = new JsonObject();
        corpo.addProperty("idsistema", AdministrativoContext.idSistema);
        corpo.addProperty("diavencimento", diaVencimento);
        corpo.addProperty("validade", dataValidade);

        // The property is read on every call, so changing it at runtime affects the next
        // subscription.
        HttpPost post = new HttpPost(System.getProperty("norvotor.plano.url", URL_PLANO_PADRAO));
        post.setEntity(new StringEntity(corpo.toString(), StandardCharsets.UTF_8));
        post.setHeader("Content-type", "application/json");
        post.setHeader("Authorization", "Bearer " + token);
        HttpResponse response = HttpClientBuilder.create().build().execute(post);
        int status = response.getStatusLine().getStatusCode();
        // Only exactly 200 counts as success; a 201 or 204 still throws. The body is read just to
        // build the error message.
        if (status != 200) {
            String resposta = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            throw new Exception("HTTP " + status + " " + resposta);
        }
    }
}
