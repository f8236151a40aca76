/*
 * Sends an activation form to the CRM as JSON, and when sending fails for any reason it saves the
 * form to a local file instead. enviarFormulario logs the form with the system id and CNPJ cut to
 * their last four characters, posts it, and passes the form to gerarArq from its catch block. The
 * masking helpers only shape log text.
 */
package administrativo.atualizacaoAgendada.endpoint;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.objetos.FormularioObjeto;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;

public class FormularioEndpoint {

      /**
       * Read when the instance is created, so later changes to norvotor.crm.url reach only new
       * instances.
       */
      private final String url = System.getProperty("norvotor.crm.url", "https://app.crm-servidor.example/crm-v1") + "/formulario";

    public boolean enviarFormulario(FormularioObjeto formulario) {
        try {
            System.out.println("[AtivacaoFormulario] Enviando formulario para CRM. url=" + url
                    + ", idSistema=" + mascarar(formulario != null ? formulario.getIdsistema() : null)
                    + ", tipo=" + (formulario != null ? formulario.getTipo() : "null")
                    + ", segmento=" + (formulario != null ? formulario.getSegmento() : "null")
                    + ", uf=" + (formulario != null ? formulario.getUf() : "null")
                    + ", cnpjFinal=" + ultimosDigitos(formulario != null ? formulario.getCnpj() : null, 4));
            Gson gson = new Gson();
            // A new client is built on every call.
            HttpClient httpClient = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(url);
            StringEntity postingString = new StringEntity(gson.toJson(formulario), "UTF-8");
            post.setEntity(postingString);
            post.setHeader("Content-type", "application/json");
            HttpResponse response = httpClient.execute(post);

            int statusCode = response.getStatusLine().getStatusCode();
            String reason = response.getStatusLine().getReasonPhrase();
            System.out.println("[AtivacaoFormulario] Resposta CRM formulario. status=" + statusCode
                    + ", reason=" + reason);

            // Any status other than 200 is thrown inside the try, so it reaches the same catch as
            // transport errors and the form is saved to file.
            if (statusCode == 200) {
                System.out.println("[AtivacaoFormulario] Formulario enviado com sucesso.");
                return true;
            } else {
                throw new Exception("HTTP " + statusCode + " " + reason);
            }
        } catch (Exception e) {
            System.out.println("[AtivacaoFormulario] Erro ao enviar formulario para CRM: " + mensagem(e));
            gerarArq(formulario);
            return false;
        }
    }

    public void gerarArq(FormularioObjeto formulario) {
        // The file sits under C:\ in the folder named by AdministrativoContext.localInstalacao and
        // is overwritten on each save, so only the latest failed form is kept.
        String caminho = "C:\\" + AdministrativoContext.localInstalacao + "\\formulario.txt";
        try {
            try (PrintWriter printWrit = new PrintWriter(new FileWriter(caminho, false))) {
                // The file is written with Jackson while the request body uses Gson; Jackson's
                // serialization errors are IOExceptions, so the catch below handles them too.
                String json = new ObjectMapper().writeValueAsString(formulario);
                printWrit.write(json);
            }
            System.out.println("[AtivacaoFormulario] Formulario pendente salvo em " + caminho);
        } catch (IOException e) {
            // Falha ao gerar o arquivo, registra o erro
            System.err.println("[AtivacaoFormulario] Erro ao salvar formulario pendente em " + caminho
                    + ": " + mensagem(e));
        }
    }

    private String mascarar(String valor) {
        if (valor == null || valor.isBlank()) {
            return "vazio";
        }
        if (valor.length() <= 4) {
            return "****";
        }
        // For example ABC12345 is logged as ****2345; values of four characters or fewer are
        // hidden entirely.
        return "****" + valor.substring(valor.length() - 4);
    }

    private String ultimosDigitos(String valor, int quantidade) {
        if (valor == null || valor.isBlank()) {
            return "vazio";
        }
        // Returns at most the last quantidade characters, or the whole value when it is shorter;
        // CNPJ 12345678000199 with 4 gives 0199.
        int inicio = Math.max(0, valor.length() - quantidade);
        return valor.substring(inicio);
    }

    private String mensagem(Exception e) {
        if (e == null) {
            return "erro desconhecido";
        }
        String mensagem = e.getMessage();
        if (mensagem == null || mensagem.isBlank()) {
            // Falls back to the exception's class name so the log line never ends empty.
            return e.getClass().getSimpleName() + " sem mensagem";
        }
        return mensagem;
    }
}
