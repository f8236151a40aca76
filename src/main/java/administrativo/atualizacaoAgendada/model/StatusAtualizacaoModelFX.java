/*
 * Holds one observable JavaFX status string per task, each paired with a timestamp string, so
 * screens can bind to them and repaint when a setter runs. Every public setter funnels into
 * setStatus, which stores the status and writes " - " plus the current time (and, for updates, a
 * version suffix) into the paired property. Calls from the FX application thread apply at once;
 * calls from other threads are queued with Platform.runLater, so a caller reading the properties
 * right after a setter may still see the old values. The update status also drives the download
 * button's visibility and label and an optional observation text. toResumo flattens the current
 * values into plain multi-line text.
 */
package administrativo.atualizacaoAgendada.model;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Every status starts as "Pendente" and every timestamp as empty, so a summary taken before any
 * setter runs shows, for example, "Backup: Pendente" with nothing after it.
 */
public class StatusAtualizacaoModelFX {

    // ===== Status principais =====
    private final StringProperty licenca = new SimpleStringProperty("Pendente");
    private final StringProperty backup = new SimpleStringProperty("Pendente");
    private final StringProperty backupNuvem = new SimpleStringProperty("Pendente");
    private final StringProperty atualizacao = new SimpleStringProperty("Pendente");
    private final StringProperty feedback = new SimpleStringProperty("Pendente");

    // Carimbo de data/hora
    private final StringProperty licencaTime = new SimpleStringProperty("");
    private final StringProperty backupTime = new SimpleStringProperty("");
    private final StringProperty backupNuvemTime = new SimpleStringProperty("");
    private final StringProperty atualizacaoTime = new SimpleStringProperty("");
    private final StringProperty feedbackTime = new SimpleStringProperty("");
    /**
     * The download button starts hidden with the plain label "Atualizar"; setAtualizacaoDisponivel
     * is the only method here that shows it.
     */
    private final BooleanProperty atualizacaoDownloadVisivel = new SimpleBooleanProperty(false);
    private final StringProperty atualizacaoDownloadTexto = new SimpleStringProperty("Atualizar");
    /**
     * The observation text and its visibility flag are always written together by
     * setAtualizacaoObservacao.
     */
    private final BooleanProperty atualizacaoObservacaoVisivel = new SimpleBooleanProperty(false);
    private final StringProperty atualizacaoObservacao = new SimpleStringProperty("");

    // ===== Sub-status (adicionais) =====
    private final StringProperty token = new SimpleStringProperty("Pendente");
    private final StringProperty contingencia = new SimpleStringProperty("Pendente");
    private final StringProperty contador = new SimpleStringProperty("Pendente");

    private final StringProperty exportacao = new SimpleStringProperty("Pendente");

    // ===== IBPT / Promoção / Multiloja (outbox) =====
    private final StringProperty ibpt    = new SimpleStringProperty("Pendente");
    private final StringProperty promocao = new SimpleStringProperty("Pendente");
    private final StringProperty outbox   = new SimpleStringProperty("Pendente");

    // Carimbo de data/hora dos sub-status
    private final StringProperty tokenTime = new SimpleStringProperty("");
    private final StringProperty contingenciaTime = new SimpleStringProperty("");
    private final StringProperty contadorTime = new SimpleStringProperty("");

    private final StringProperty exportacaoTime = new SimpleStringProperty("");

    private final StringProperty ibptTime    = new SimpleStringProperty("");
    private final StringProperty promocaoTime = new SimpleStringProperty("");
    private final StringProperty outboxTime   = new SimpleStringProperty("");

    /**
     * Day-first pattern with a 24-hour clock, two-digit day, month, hour, minute and second, and a
     * four-digit year.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    // ===== Properties (JavaFX) =====
    public StringProperty licencaProperty() { return licenca; }
    public StringProperty backupProperty() { return backup; }
    public StringProperty backupNuvemProperty() { return backupNuvem; }
    public StringProperty atualizacaoProperty() { return atualizacao; }
    public StringProperty feedbackProperty() { return feedback; }

    public StringProperty licencaTimeProperty() { return licencaTime; }
    public StringProperty backupTimeProperty() { return backupTime; }
    public StringProperty backupNuvemTimeProperty() { return backupNuvemTime; }
    public StringProperty atualizacaoTimeProperty() { return atualizacaoTime; }
    public StringProperty feedbackTimeProperty() { return feedbackTime; }
    public BooleanProperty atualizacaoDownloadVisivelProperty() { return atualizacaoDownloadVisivel; }
    public StringProperty atualizacaoDownloadTextoProperty() { return atualizacaoDownloadTexto; }
    public BooleanProperty atualizacaoObservacaoVisivelProperty() { return atualizacaoObservacaoVisivel; }
    public StringProperty atualizacaoObservacaoProperty() { return atualizacaoObservacao; }

    public StringProperty tokenProperty() { return token; }
    public StringProperty contingenciaProperty() { return contingencia; }
    public StringProperty contadorProperty() { return contador; }

    public StringProperty exportacaoProperty() { return exportacao; }

    public StringProperty ibptProperty()     { return ibpt; }
    public StringProperty promocaoProperty() { return promocao; }
    public StringProperty outboxProperty()   { return outbox; }

    public StringProperty tokenTimeProperty() { return tokenTime; }
    public StringProperty contingenciaTimeProperty() { return contingenciaTime; }
    public StringProperty contadorTimeProperty() { return contadorTime; }

    public StringProperty exportacaoTimeProperty() { return exportacaoTime; }

    public StringProperty ibptTimeProperty()     { return ibptTime; }
    public StringProperty promocaoTimeProperty() { return promocaoTime; }
    public StringProperty outboxTimeProperty()   { return outboxTime; }

    // ===== Metodos de Atualizacao =====
    public void setLicenca(String valor) { setStatus(licenca, licencaTime, valor); }
    public void setBackup(String valor) { setStatus(backup, backupTime, valor); }
    public void setBackupNuvem(String valor) { setStatus(backupNuvem, backupNuvemTime, valor); }
    /**
     * Any value other than "Disponivel" (compared ignoring case, with null counting as different)
     * hides the download button and clears the observation. Passing "Disponivel" here changes
     * neither of them and sets no version suffix or button label.
     */
    public void setAtualizacao(String valor) {
        setStatus(atualizacao, atualizacaoTime, valor);
        if (!"Disponivel".equalsIgnoreCase(valor)) {
            setAtualizacaoDownloadVisivel(false);
            setAtualizacaoObservacao("", false);
        }
    }
    /**
     * The empty observation is blank, so the observation stays hidden.
     */
    public void setAtualizacaoDisponivel(String versao) {
        setAtualizacaoDisponivel(versao, "");
    }
    /**
     * With versao "2.3" and observacao "  Reiniciar  ", the time becomes " - <now> | 2.3", the
     * button reads "Atualizar para versao 2.3" and "Reiniciar" is shown. The version suffix is not
     * trimmed but the button label is, so " 2.3 " yields " |  2.3 " in the time text and
     * "Atualizar para versao 2.3" on the button.
     */
    public void setAtualizacaoDisponivel(String versao, String observacao) {
        setStatus(atualizacao, atualizacaoTime, "Disponivel", textoExtraVersao(versao));
        setAtualizacaoDownloadTexto(textoBotaoAtualizacao(versao));
        setAtualizacaoDownloadVisivel(true);
        setAtualizacaoObservacao(observacao, !vazio(observacao));
    }
    /**
     * A mandatory update offers no optional download, so the button and observation are hidden
     * even if an earlier "Disponivel" call had shown them.
     */
    public void setAtualizacaoObrigatoria(String versao) {
        setStatus(atualizacao, atualizacaoTime, "Obrigatoria", textoExtraVersao(versao));
        setAtualizacaoDownloadVisivel(false);
        setAtualizacaoObservacao("", false);
    }
    /**
     * Same hiding as the mandatory case; only the status text differs.
     */
    public void setAtualizacaoObrigatoriaPreparada(String versao) {
        setStatus(atualizacao, atualizacaoTime, "Obrigatoria pronta", textoExtraVersao(versao));
        setAtualizacaoDownloadVisivel(false);
        setAtualizacaoObservacao("", false);
    }
    public void setFeedback(String valor) { setStatus(feedback, feedbackTime, valor); }

    // Sub-status
    public void setToken(String valor) { setStatus(token, tokenTime, valor); }
    public void setContingencia(String valor) { setStatus(contingencia, contingenciaTime, valor); }
    public void setContador(String valor) { setStatus(contador, contadorTime, valor); }

    public void setExportacao(String valor) { setStatus(exportacao, exportacaoTime, valor); }

    // ===== IBPT / Promoção / Multiloja =====
    public void setIbpt(String valor)     { setStatus(ibpt,     ibptTime,     valor); }
    public void setPromocao(String valor) { setStatus(promocao, promocaoTime, valor); }
    public void setOutbox(String valor)   { setStatus(outbox,   outboxTime,   valor); }

    /**
     * Used by every status without extra information, so its timestamp text ends right after the
     * formatted time.
     */
    private void setStatus(StringProperty status, StringProperty time, String value) {
        setStatus(status, time, value, "");
    }

    // ======= Update seguro na UI =======
    private void setStatus(StringProperty status, StringProperty time, String value, String extraInfo) {
        Runnable apply = () -> {
            status.set(value);
            time.set(" - " + LocalDateTime.now().format(FMT) + extraInfo);
        };

        // Running directly on the FX thread makes bound controls change before the method returns.
        // From any other thread the work is posted, and the FX runtime runs posted Runnables in
        // the order they were posted, so the separate steps of setAtualizacaoDisponivel land in
        // sequence. Platform.runLater throws IllegalStateException if the FX runtime was never
        // started.
        if (Platform.isFxApplicationThread()) {
            apply.run();
        } else {
            Platform.runLater(apply);
        }
    }

    /**
     * Same dispatch rule as setStatus, so the flag changes in order with the status update queued
     * just before it.
     */
    private void setAtualizacaoDownloadVisivel(boolean visivel) {
        Runnable apply = () -> atualizacaoDownloadVisivel.set(visivel);
        if (Platform.isFxApplicationThread()) apply.run(); else Platform.runLater(apply);
    }

    private void setAtualizacaoDownloadTexto(String texto) {
        Runnable apply = () -> atualizacaoDownloadTexto.set(texto);
        if (Platform.isFxApplicationThread()) apply.run(); else Platform.runLater(apply);
    }

    /**
     * The caller decides visibility separately from the text, so a blank text can still be marked
     * visible if a caller passes true.
     */
    private void setAtualizacaoObservacao(String texto, boolean visivel) {
        Runnable apply = () -> {
            // A null text is stored as empty and any other text is trimmed.
            atualizacaoObservacao.set(texto == null ? "" : texto.trim());
            atualizacaoObservacaoVisivel.set(visivel);
        };
        if (Platform.isFxApplicationThread()) apply.run(); else Platform.runLater(apply);
    }

    /**
     * A null or blank version gives an empty suffix, leaving the time text as just " - <now>".
     */
    private String textoExtraVersao(String versao) {
        return versao == null || versao.isBlank() ? "" : " | " + versao;
    }

    /**
     * Falls back to the default label for a null or blank version, matching the initial value of
     * atualizacaoDownloadTexto.
     */
    private String textoBotaoAtualizacao(String versao) {
        if (versao == null || versao.isBlank()) {
            return "Atualizar";
        }
        return "Atualizar para versao " + versao.trim();
    }

    /**
     * Whitespace-only text counts as empty, the same test used for versions above.
     */
    private boolean vazio(String valor) {
        return valor == null || valor.isBlank();
    }

    // ===== Getters crus =====
    public StringProperty getLicenca() { return licenca; }
    public StringProperty getBackup() { return backup; }
    public StringProperty getBackupNuvem() { return backupNuvem; }
    public StringProperty getAtualizacao() { return atualizacao; }
    public StringProperty getFeedback() { return feedback; }

    public StringProperty getLicencaTime() { return licencaTime; }
    public StringProperty getBackupTime() { return backupTime; }
    public StringProperty getBackupNuvemTime() { return backupNuvemTime; }
    public StringProperty getAtualizacaoTime() { return atualizacaoTime; }
    public StringProperty getFeedbackTime() { return feedbackTime; }
    public BooleanProperty getAtualizacaoDownloadVisivel() { return atualizacaoDownloadVisivel; }
    public StringProperty getAtualizacaoDownloadTexto() { return atualizacaoDownloadTexto; }
    public BooleanProperty getAtualizacaoObservacaoVisivel() { return atualizacaoObservacaoVisivel; }
    public StringProperty getAtualizacaoObservacao() { return atualizacaoObservacao; }

    public StringProperty getToken() { return token; }
    public StringProperty getContingencia() { return contingencia; }
    public StringProperty getContador() { return contador; }

    public StringProperty getExportacao() { return exportacao; }

    public StringProperty getIbpt() { return ibpt; }
    public StringProperty getPromocao() { return promocao; }
    public StringProperty getOutbox() { return outbox; }

    public StringProperty getTokenTime() { return tokenTime; }
    public StringProperty getContingenciaTime() { return contingenciaTime; }
    public StringProperty getContadorTime() { return contadorTime; }

    public StringProperty getExportacaoTime() { return exportacaoTime; }

    public StringProperty getIbptTime() { return ibptTime; }
    public StringProperty getPromocaoTime() { return promocaoTime; }
    public StringProperty getOutboxTime() { return outboxTime; }

    /**
     * Shared so other code can format or parse timestamps in the same pattern the time properties
     * use.
     */
    public static DateTimeFormatter getFMT() { return FMT; }

    /**
     * Reads the properties directly without switching to the FX thread, so updates still queued
     * are not reflected. Each line is label, status and the time text appended with no separator,
     * e.g. "Backup: OK - <now>". The outbox status is labelled "Multiloja", and the last line has
     * no trailing newline.
     */
    public String toResumo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Licen\u00e7a: ").append(licenca.get()).append(licencaTime.get()).append("\n");
        sb.append("Backup: ").append(backup.get()).append(backupTime.get()).append("\n");
        sb.append("Backup Nuvem: ").append(backupNuvem.get()).append(backupNuvemTime.get()).append("\n");
        sb.append("Atualiza\u00e7\u00e3o: ").append(atualizacao.get()).append(atualizacaoTime.get()).append("\n");
        sb.append("Feedback: ").append(feedback.get()).append(feedbackTime.get()).append("\n");
        sb.append("Token: ").append(token.get()).append(tokenTime.get()).append("\n");
        sb.append("Conting\u00eancia: ").append(contingencia.get()).append(contingenciaTime.get()).append("\n");
        sb.append("Contador: ").append(contador.get()).append(contadorTime.get()).append("\n");
        sb.append("Exporta\u00e7\u00e3o: ").append(exportacao.get()).append(exportacaoTime.get()).append("\n");
        // IBPT / Promoção / Multiloja
        sb.append("IBPT: ").append(ibpt.get()).append(ibptTime.get()).append("\n");
        sb.append("Promo\u00e7\u00e3o: ").append(promocao.get()).append(promocaoTime.get()).append("\n");
        sb.append("Multiloja: ").append(outbox.get()).append(outboxTime.get());
        return sb.toString();
    }
}
