/*
 * All the work happens in the constructor: it loads the send configuration, requires the
 * accountant address, attaches the zip and sends. Creating the object performs the send, and any
 * failure surfaces as an exception.
 */
package ajuste.email.service;

import financeiro.extrairnfe.dao.ExportaNfeDAO;
import financeiro.extrairnfe.model.EmailConfiguracaoModel;

import javax.mail.MessagingException;

/**
 * Envia o zip das notas ao e-mail do contador, com o assunto, o corpo e a cópia da configuração de envio
 * (inf_versao 1376 a 1378).
 */
public class EnviarEmailContadorService {

    public EnviarEmailContadorService(String arquivoZip, String nomeArquivo) throws Exception {
        EmailConfiguracaoModel config = new ExportaNfeDAO().carregarEmail();
        if (config.getEmailContador() == null || config.getEmailContador().isBlank()) {
            throw new MessagingException("E-mail do contador não informado");
        }
        EnviarEmailService envio = new EnviarEmailService();
        String assunto = config.getAssunto() == null ? "" : config.getAssunto();
        // Example: assunto "Notas" and file "mar.zip" give the subject "Notas mar.zip"; a null
        // assunto gives just "mar.zip" after the trim.
        envio.preencher((assunto + " " + nomeArquivo).trim(), config.getCorpo(), config.getEmailContador());
        envio.addCopia(config.getEmailCopia());
        envio.addAnexo(arquivoZip);
        envio.enviar();
    }
}
