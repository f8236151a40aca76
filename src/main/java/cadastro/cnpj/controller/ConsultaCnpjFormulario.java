/*
 * Wires a lookup button to a CNPJ field. On click it normalizes the typed document and runs
 * ConsultaCnpjService.consultar on a daemon thread. Back on the JavaFX thread it compares the
 * response with the current form values and shows the differences for review. Accepted values are
 * copied into the text fields and the UF and municipality combos. The consultando flag, bound into
 * the button's disable state, allows one lookup at a time, and finalizar clears it and restores
 * the button text on success, failure or cancellation. A result is dropped if the window closed,
 * the CNPJ field was locked or its text changed.
 */
package cadastro.cnpj.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import cadastro.cnpj.service.ConsultaCnpjService;
import cadastro.cnpj.service.DadosEmpresaCnpj;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/** Controla a consulta assíncrona e a revisão modal dos dados de CNPJ. */
public final class ConsultaCnpjFormulario {

    private final Button botao;
    private final TextField cnpj;
    /**
     * Holds an immutable copy of the caller's map, so later changes to that map have no effect
     * here.
     */
    private final Map<DadosEmpresaCnpj.Campo, TextField> campos;
    private final ComboBox<String> uf;
    private final ComboBox<String> municipio;
    private final ConsultaCnpjService service;
    /**
     * Only Boolean.TRUE counts as approval, so a null result is treated as a refusal.
     */
    private final BiFunction<Window, List<DadosEmpresaCnpj.Alteracao>, Boolean> revisar;
    private final BiConsumer<Window, String> avisar;
    /**
     * True from just before the worker thread starts until finalizar runs.
     */
    private final BooleanProperty consultando = new SimpleBooleanProperty();

    /** Instala o comportamento completo em uma tela com UF e município. */
    public static void instalar(Button botao, TextField cnpj, Map<DadosEmpresaCnpj.Campo, TextField> campos,
                                ComboBox<String> uf, ComboBox<String> municipio) {
        // The instance is not stored, yet it stays reachable through the button's action handler
        // and disable binding set in the constructor.
        new ConsultaCnpjFormulario(botao, cnpj, campos, uf, municipio, new ConsultaCnpjService(),
                ConsultaCnpjFormulario::revisarDados,
                (janela, mensagem) -> Alerta.mostrarAlerta(janela, mensagem));
    }

    /** Construtor primário usado pela interface pública. */
    ConsultaCnpjFormulario(Button botao, TextField cnpj,
                           Map<DadosEmpresaCnpj.Campo, TextField> campos,
                           ComboBox<String> uf, ComboBox<String> municipio,
                           ConsultaCnpjService service,
                           BiFunction<Window, List<DadosEmpresaCnpj.Alteracao>, Boolean> revisar,
                           BiConsumer<Window, String> avisar) {
        this.botao = botao;
        this.cnpj = cnpj;
        this.campos = Map.copyOf(campos);
        this.uf = uf;
        this.municipio = municipio;
        this.service = service;
        this.revisar = revisar;
        this.avisar = avisar;

        // The button stays disabled while a lookup runs and while the CNPJ field is disabled or
        // read-only.
        botao.disableProperty().bind(consultando.or(cnpj.disabledProperty()).or(cnpj.editableProperty().not()));
        botao.setOnAction(event -> consultar());
    }

    private void consultar() {
        Window janela = cnpj.getScene() == null ? null : cnpj.getScene().getWindow();
        // The window must exist and be showing, because the handlers below register on it and
        // re-check it later.
        if (janela == null || !janela.isShowing() || consultando.get()
                || cnpj.isDisabled() || !cnpj.isEditable()) {
            return;
        }

        String documento;
        try {
            // Invalid input raises IllegalArgumentException, whose message is shown to the user,
            // and no task is started.
            documento = ConsultaCnpjService.normalizar(cnpj.getText());
        } catch (IllegalArgumentException e) {
            avisar.accept(janela, e.getMessage());
            cnpj.requestFocus();
            return;
        }

        Task<DadosEmpresaCnpj> tarefa = new Task<>() {
            @Override
            protected DadosEmpresaCnpj call() throws Exception {
                return service.consultar(documento);
            }
        };

        // The current label is saved so finalizar can restore it after it is replaced by
        // "Buscando...".
        String textoBotao = botao.getText();
        // Hiding the window cancels the task with interruption, and setOnCancelled then runs
        // finalizar.
        EventHandler<WindowEvent> aoFechar = event -> tarefa.cancel(true);
        Runnable finalizar = () -> {
            // The hide handler is removed on completion so handlers do not pile up on the window
            // across lookups.
            janela.removeEventHandler(WindowEvent.WINDOW_HIDDEN, aoFechar);
            botao.setText(textoBotao);
            consultando.set(false);
        };
        janela.addEventHandler(WindowEvent.WINDOW_HIDDEN, aoFechar);

        tarefa.setOnSucceeded(event -> {
            try {
                // The result is ignored if the form changed while the request was running, for
                // example when the user edited the CNPJ text.
                if (!resultadoAindaValido(documento, janela)) {
                    return;
                }
                DadosEmpresaCnpj dados = tarefa.getValue();
                // The response must carry the same normalized CNPJ that was requested.
                if (dados == null || !documento.equals(dados.cnpj())) {
                    avisar.accept(janela, "A resposta não corresponde ao CNPJ consultado. Nenhum dado foi preenchido.");
                    return;
                }

                // This snapshot is taken before the review so that edits made while the dialog is
                // open can be caught afterwards.
                Map<DadosEmpresaCnpj.Campo, String> anteriores = valoresAtuais();
                List<DadosEmpresaCnpj.Alteracao> alteracoes = dados.alteracoes(anteriores);
                if (alteracoes.isEmpty()) {
                    avisar.accept(janela, "Os dados disponíveis na consulta já estão preenchidos no cadastro.");
                    return;
                }
                if (!Boolean.TRUE.equals(revisar.apply(janela, alteracoes))) {
                    return;
                }
                // Validity is checked again because the review may take a while, during which the
                // window or the field can change.
                if (!resultadoAindaValido(documento, janela)) {
                    return;
                }
                if (!anteriores.equals(valoresAtuais())) {
                    avisar.accept(janela, "O cadastro mudou durante a revisão. Consulte novamente para revisar os dados atuais.");
                    return;
                }
                aplicar(dados, alteracoes, janela);
            } finally {
                finalizar.run();
            }
        });

        tarefa.setOnFailed(event -> {
            try {
                if (!resultadoAindaValido(documento, janela)) {
                    return;
                }
                Throwable erro = tarefa.getException();
                // Messages from IOException and IllegalArgumentException are shown as they are,
                // while any other failure gets a generic text suggesting manual entry.
                String mensagem = (erro instanceof IOException) || (erro instanceof IllegalArgumentException)
                        ? erro.getMessage()
                        : "Não foi possível consultar o CNPJ. Você pode preencher manualmente.";
                avisar.accept(janela, mensagem);
            } finally {
                finalizar.run();
            }
        });
        tarefa.setOnCancelled(event -> finalizar.run());

        // The flag is set before the thread starts so that the button is disabled at once.
        consultando.set(true);
        botao.setText("Buscando...");
        Thread thread = new Thread(tarefa, "consulta-cnpj");
        // As a daemon thread, a pending lookup does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private boolean resultadoAindaValido(String documento, Window janela) {
        try {
            // The CNPJ text is normalized again here, and if it no longer normalizes, the
            // IllegalArgumentException below makes the result invalid.
            return janela.isShowing()
                    && cnpj.getScene() != null
                    && cnpj.getScene().getWindow() == janela
                    && !cnpj.isDisabled()
                    && cnpj.isEditable()
                    && documento.equals(ConsultaCnpjService.normalizar(cnpj.getText()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private Map<DadosEmpresaCnpj.Campo, String> valoresAtuais() {
        // UF and MUNICIPIO are put last, so the combo values replace any text field mapped to
        // those keys, and null values become "".
        EnumMap<DadosEmpresaCnpj.Campo, String> valores = new EnumMap<>(DadosEmpresaCnpj.Campo.class);
        campos.forEach((campo, controle) -> valores.put(campo, Objects.toString(controle.getText(), "")));
        valores.put(DadosEmpresaCnpj.Campo.UF, Objects.toString(uf.getValue(), ""));
        valores.put(DadosEmpresaCnpj.Campo.MUNICIPIO, Objects.toString(municipio.getValue(), ""));
        return valores;
    }

    private void aplicar(DadosEmpresaCnpj dados, List<DadosEmpresaCnpj.Alteracao> alteracoes, Window janela) {
        for (DadosEmpresaCnpj.Alteracao alteracao : alteracoes) {
            TextField campo = campos.get(alteracao.campo());
            // Fields with no mapped TextField, such as UF and MUNICIPIO if they are absent from
            // campos, are skipped, as are disabled or read-only fields.
            if (campo != null && !campo.isDisabled() && campo.isEditable()) {
                campo.setText(alteracao.consultado());
            }
        }

        boolean localChanged = alteracoes.stream().anyMatch(a ->
                a.campo() == DadosEmpresaCnpj.Campo.UF || a.campo() == DadosEmpresaCnpj.Campo.MUNICIPIO);
        // The combos are updated only when an accepted change touches UF or municipality and both
        // combos are enabled.
        if (!localChanged || uf.isDisabled() || municipio.isDisabled()) {
            return;
        }

        String novaUf = dados.campos().get(DadosEmpresaCnpj.Campo.UF);
        String novaCidade = dados.campos().get(DadosEmpresaCnpj.Campo.MUNICIPIO);
        // The consulted UF must already be an item of the UF combo, and both values are required.
        if (novaUf == null || novaCidade == null || !uf.getItems().contains(novaUf)) {
            return;
        }

        uf.getSelectionModel().select(novaUf);
        // The municipality is matched through textoComparavel on both sides rather than by plain
        // equality, and the first match wins.
        String cidade = municipio.getItems().stream()
                .filter(item -> DadosEmpresaCnpj.textoComparavel(item).equals(DadosEmpresaCnpj.textoComparavel(novaCidade)))
                .findFirst()
                .orElse(null);
        // The municipality is cleared first, so a city from before does not remain selected when
        // no match is found.
        municipio.getSelectionModel().clearSelection();
        municipio.setValue(null);
        if (cidade != null) {
            municipio.getSelectionModel().select(cidade);
        } else {
            avisar.accept(janela, "Os dados foram preenchidos, mas o município " + novaCidade
                    + " não foi localizado na lista. Selecione o município antes de salvar.");
        }
    }

    private static boolean revisarDados(Window janela, List<DadosEmpresaCnpj.Alteracao> alteracoes) {
        Dialog<Boolean> dialogo = new Dialog<>();
        dialogo.setTitle("Revisar dados do CNPJ");
        dialogo.setResizable(true);
        // Each change is listed with its field title, with the current value shown as "(não
        // preenchido)" when it is blank.
        StringBuilder resumo = new StringBuilder(
                "Dados consultados na BrasilAPI. Confira antes de aplicar.\n"
                        + "Informações ausentes serão preservadas. O cadastro não será salvo automaticamente.\n\n");
        for (DadosEmpresaCnpj.Alteracao alteracao : alteracoes) {
            resumo.append(alteracao.campo().titulo()).append('\n')
                    .append("Atual: ").append(alteracao.atual().isBlank() ? "(não preenchido)" : alteracao.atual()).append('\n')
                    .append("Consultado: ").append(alteracao.consultado()).append("\n\n");
        }
        TextArea texto = new TextArea(resumo.toString());
        texto.setEditable(false);
        texto.setWrapText(true);
        texto.setPrefColumnCount(60);
        texto.setPrefRowCount(16);
        texto.getStyleClass().add("letra-campo");
        dialogo.getDialogPane().setContent(texto);
        ButtonType aplicar = new ButtonType("Aplicar dados", ButtonBar.ButtonData.OK_DONE);
        dialogo.getDialogPane().getButtonTypes().addAll(aplicar, new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE));
        // Only the "Aplicar dados" button produces true; Cancelar gives false, and closing the
        // dialog with no result falls back to false through orElse.
        dialogo.setResultConverter(botao -> botao == aplicar);
        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(dialogo, janela);
        return dialogo.showAndWait().orElse(false);
    }
}
