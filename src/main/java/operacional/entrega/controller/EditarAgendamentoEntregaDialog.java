/*
 * Builds a dialog that corrects one delivery's scheduled date, time window and destination
 * address, prefilled from an EntregaDetalhe. Pressing the confirm button assembles an
 * EdicaoAgendamentoEntrega and hands it to the caller's Salvar callback. The dialog closes only if
 * that callback returns without throwing. The Boolean result tells the caller whether the dialog
 * ended through the confirm button.
 */
package operacional.entrega.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Texto;

import java.util.LinkedHashMap;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import operacional.entrega.model.EdicaoAgendamentoEntrega;
import operacional.entrega.model.EnderecoEntrega;
import operacional.entrega.model.EntregaDetalhe;

final class EditarAgendamentoEntregaDialog extends Dialog<Boolean> {

    /**
     * Save callback supplied by the caller; any exception it throws keeps the dialog open and its
     * message is shown to the user.
     */
    @FunctionalInterface
    interface Salvar {
        void salvar(EdicaoAgendamentoEntrega edicao) throws Exception;
    }

    EditarAgendamentoEntregaDialog(
            Stage origem,
            EntregaDetalhe entrega,
            Salvar salvar
    ) {
        setTitle("Editar agendamento — entrega " + entrega.idEntrega());

        var titulo = new Label("Corrigir o agendamento antes da saída");
        titulo.setWrapText(true);
        titulo.getStyleClass().add("letra-secundaria-h1");
        var cabecalho = new VBox(titulo);
        cabecalho.setPadding(new Insets(12));
        cabecalho.getStyleClass().add("backdown-secundaria");
        getDialogPane().setHeader(cabecalho);
        setResizable(true);

        var endereco = entrega.endereco();
        var data = new DatePicker(entrega.dataAgendada());
        data.getEditor().getStyleClass().add("letra-campo");
        // When the delivery has no start or end time, the window defaults to 08:00 through 18:00,
        // so neither time field opens empty.
        var inicio = new TextField(
                entrega.horaInicio() == null ? "08:00" : entrega.horaInicio().toString()
        );
        var fim = new TextField(
                entrega.horaFim() == null ? "18:00" : entrega.horaFim().toString()
        );
        // Insertion order matters: the layout loop below places the fields in exactly this order.
        // The UF combo box is not a TextField, so it stays outside the map and the loop inserts
        // it.
        var campos = new LinkedHashMap<String, TextField>();
        campos.put("Nome do local", new TextField(endereco.nomeEnderecoEntrega()));
        campos.put("CEP", new TextField(endereco.cep()));
        Texto.campoCEP(campos.get("CEP"));
        // The stored CEP is set again after Texto.campoCEP has configured the field, so it is
        // applied after that setup and not only through the constructor.
        campos.get("CEP").setText(endereco.cep());
        campos.put("Logradouro", new TextField(endereco.logradouro()));
        campos.put("Número", new TextField(endereco.numero()));
        campos.put("Complemento", new TextField(endereco.complemento()));
        campos.put("Bairro", new TextField(endereco.bairro()));
        campos.put("Cidade", new TextField(endereco.cidade()));
        var uf = new ComboBox<String>();
        uf.getItems().setAll(CadastroEntregaController.UFS);
        uf.setValue(endereco.uf());
        campos.put("Referência", new TextField(endereco.pontoReferencia()));
        campos.put("Contato", new TextField(endereco.contatoNome()));
        campos.put("Telefone", new TextField(endereco.contatoTelefone()));

        var grade = new GridPane();
        grade.setHgap(12);
        grade.setVgap(10);
        // Two columns at 50% each, both growing with the dialog, so paired fields share the width
        // evenly.
        for (int i = 0; i < 2; i++) {
            var coluna = new ColumnConstraints();
            coluna.setPercentWidth(50);
            coluna.setHgrow(Priority.ALWAYS);
            grade.getColumnConstraints().add(coluna);
        }
        // Row 0 holds the date across both columns and row 1 the time window, so address fields
        // start at row 2.
        grade.add(bloco("Data", data), 0, 0, 2, 1);
        grade.add(bloco("Horário inicial", inicio), 0, 1);
        grade.add(bloco("Horário final", fim), 1, 1);
        // Campos em duas colunas; a UF entra logo depois da cidade
        int posicao = 0;
        for (var campo : campos.entrySet()) {
            // Position p maps to column p % 2 and row 2 + p / 2. Nome do local lands at (0,2) and
            // CEP at (1,2). Cidade at p = 6 gives (0,5) and UF at p = 7 gives (1,5). Telefone at p
            // = 10 gives (0,7).
            grade.add(bloco(campo.getKey(), campo.getValue()), posicao % 2, 2 + posicao / 2);
            posicao++;
            if (campo.getKey().equals("Cidade")) {
                grade.add(bloco("UF", uf), posicao % 2, 2 + posicao / 2);
                posicao++;
            }
        }

        var aviso = new Label(
                "A alteração vale somente para esta entrega. O cadastro do cliente será preservado."
        );
        aviso.setWrapText(true);
        aviso.getStyleClass().add("letra-secundaria-h2");
        var conteudo = new VBox(12, aviso, grade);
        conteudo.getStyleClass().add("backdown-secundaria");
        conteudo.setPadding(new Insets(12));
        // The form sits in a viewport of about 560 by 420 and is fitted to the viewport width, so
        // the grid columns stretch with the dialog.
        var scroll = new ScrollPane(conteudo);
        scroll.getStyleClass().add("scroll-pane-transparente");
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(420);
        scroll.setPrefViewportWidth(560);
        getDialogPane().setContent(scroll);

        var confirmar = new ButtonType(
                "Salvar alterações",
                ButtonBar.ButtonData.OK_DONE
        );
        getDialogPane().getButtonTypes().addAll(confirmar, ButtonType.CANCEL);
        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(this, origem);
        getDialogPane().getStyleClass().add("dialogo-editar-agendamento");
        getDialogPane().getStylesheets().add(Objects.requireNonNull(
                getClass().getResource("/css/operacional/editar-agendamento-entrega.css")
        ).toExternalForm());

        // Mantém o diálogo aberto se a gravação falhar
        getDialogPane().lookupButton(confirmar).addEventFilter(ActionEvent.ACTION, event -> {
            try {
                // Every field is read when the button is clicked, so whatever the user typed after
                // opening is what gets saved. The destination is built with a null id.
                var destino = new EnderecoEntrega(
                        null,
                        true,
                        campos.get("Nome do local").getText(),
                        campos.get("CEP").getText(),
                        campos.get("Logradouro").getText(),
                        campos.get("Número").getText(),
                        campos.get("Complemento").getText(),
                        campos.get("Bairro").getText(),
                        campos.get("Cidade").getText(),
                        uf.getValue(),
                        campos.get("Referência").getText(),
                        campos.get("Contato").getText(),
                        campos.get("Telefone").getText()
                );
                // Both times go through CadastroEntregaController.converterHorario inside the try.
                // An unparsable time, like any failure from salvar, therefore lands in the catch
                // instead of escaping the filter.
                salvar.salvar(new EdicaoAgendamentoEntrega(
                        entrega.idEntrega(),
                        destino,
                        data.getValue(),
                        CadastroEntregaController.converterHorario(inicio.getText()),
                        CadastroEntregaController.converterHorario(fim.getText())
                ));
            } catch (Exception e) {
                // Consuming ACTION in the filter stops it before the button's own handler, which
                // would otherwise close the dialog. The alert is owned by the dialog's window so
                // it appears over it.
                event.consume();
                Alerta.mostrarAlerta(getDialogPane().getScene().getWindow(), e.getMessage());
            }
        });
        // The result is true only for the confirm button; Cancel or closing the window gives
        // false.
        setResultConverter(button -> button == confirmar);
    }

    /**
     * Puts a caption over a field with 4 px spacing. The unbounded max width lets the field
     * stretch across its whole grid cell.
     */
    private static VBox bloco(String titulo, Region campo) {
        var label = new Label(titulo);
        label.getStyleClass().add("letra-secundaria-h2");
        campo.getStyleClass().add("letra-campo");
        campo.setMaxWidth(Double.MAX_VALUE);
        return new VBox(4, label, campo);
    }
}
