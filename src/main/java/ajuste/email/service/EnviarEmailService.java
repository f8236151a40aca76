/*
 * Collects the subject, body, recipient, CC addresses and attachment paths. enviar then rereads
 * the SMTP settings, builds a multipart MIME message and sends it in one blocking call. preencher
 * must run before enviar, because destinatario is trimmed there. The lists only grow, so reusing
 * an instance sends the earlier copies and attachments again.
 */
package ajuste.email.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Envia um e-mail com anexos pelo servidor SMTP de {@link EmailSettings}.
 */
public class EnviarEmailService {

    private String assunto;
    private String corpo;
    private String destinatario;
    private final List<String> copias = new ArrayList<>();
    private final List<String> anexos = new ArrayList<>();

    public void preencher(String assunto, String corpo, String destinatario) {
        this.assunto = assunto;
        this.corpo = corpo;
        this.destinatario = destinatario;
    }

    public void addCopia(String email) {
        if (email != null && !email.isBlank()) {
            copias.add(email.trim());
        }
    }

    public void addAnexo(String caminho) {
        anexos.add(caminho);
    }

    public void enviar() throws MessagingException {
        Properties config;
        try {
            config = EmailSettings.carregar();
        } catch (IOException e) {
            throw new MessagingException(e.getMessage(), e);
        }
        String usuario = config.getProperty("mail.smtp.user", "");
        String senha = config.getProperty("mail.smtp.senha", "");
        // Without mail.smtp.user the session gets no Authenticator. Otherwise the user name and
        // mail.smtp.senha are handed over whenever the session asks for credentials.
        Session session = Session.getInstance(config, usuario.isBlank() ? null : new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(usuario, senha);
            }
        });

        MimeMessage mensagem = new MimeMessage(session);
        // mail.from falls back to the SMTP user name.
        mensagem.setFrom(new InternetAddress(config.getProperty("mail.from", usuario)));
        // InternetAddress.parse accepts a comma-separated list, so one destinatario string may
        // hold several TO addresses.
        mensagem.setRecipients(Message.RecipientType.TO, InternetAddress.parse(destinatario.trim()));
        for (String copia : copias) {
            mensagem.addRecipients(Message.RecipientType.CC, InternetAddress.parse(copia));
        }
        mensagem.setSubject(assunto == null ? "" : assunto, "UTF-8");
        mensagem.setSentDate(new Date());

        MimeMultipart partes = new MimeMultipart();
        MimeBodyPart texto = new MimeBodyPart();
        // The text part is added first, ahead of the attachments, and both it and the subject use
        // UTF-8 so accented characters survive.
        texto.setText(corpo == null ? "" : corpo, "UTF-8");
        partes.addBodyPart(texto);
        for (String caminho : anexos) {
            MimeBodyPart anexo = new MimeBodyPart();
            try {
                anexo.attachFile(new File(caminho));
            } catch (IOException e) {
                // An unreadable attachment stops the whole send before Transport.send, wrapped as
                // a MessagingException just like a settings failure.
                throw new MessagingException("Anexo não encontrado: " + caminho, e);
            }
            partes.addBodyPart(anexo);
        }
        mensagem.setContent(partes);
        Transport.send(mensagem);
    }
}
