/*
 * JavaFX form for creating or editing one bank movement under an ESCOLHA. setEscolha loads the
 * bank names from ConciliacaoMovDAO into the combo. On save, the value text is converted from
 * comma-decimal notation and its sign is set by the chosen type, with SAÍDA negative.
 * carregarDadosParaEdicao stores the movement being edited, which switches salvar from insert to
 * update. After writing, the object is handed to whichever of ConciliacaoController or
 * EntradaController was set, so the caller's table can add or refresh the row. Passing an
 * EntradaController through setPassandoController locks the type to ENTRADA.
 */
package financeiro.conciliacao.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tempo;
import norvotor.ui.util.Texto;
import norvotor.ui.util.Valor;

import financeiro.conciliacao.dao.ConciliacaoMovDAO;
import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.entrada.controller.EntradaController;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;

public class ConciliacaoMovController {
    @FXML private ComboBox<String> cbBanco;
    @FXML private DatePicker txData;
    @FXML private TextField txDescricao, txValor;
    @FXML private ComboBox<String> cbTipo;
    @FXML private Button bSalvar;

    /**
     * Null means the next save inserts. It is set only by carregarDadosParaEdicao, and after an
     * update this same object is modified in place before being passed back to the tables.
     */
    private ExtratoBancario movimentoEmEdicao;
    private final ConciliacaoMovDAO dao = new ConciliacaoMovDAO();

    private ConciliacaoController conciliacaoController;
    private EntradaController entradaController;
    /**
     * Used for the bank list, the bank id lookup and the insert.
     */
    private int ESCOLHA;

    @FXML
    public void initialize() {
        Tempo.inicializarDataHoje(txData);
        iniciarCampos();
        iniciarEvento();
    }

    public void setEscolha(int escolha) {
        this.ESCOLHA = escolha;
        try {
            // On failure the combo stays empty and an alert shows the message.
            iniciarBanco();
        } catch (Exception erro) {
            Alerta.mostrarAlerta(null, "Não foi possível carregar os bancos", erro.getMessage());
        }
    }

    private void iniciarEvento() {
        txDescricao.setOnAction(e -> txValor.requestFocus());
        txValor.setOnAction(e -> cbTipo.requestFocus());
        // salvar handles runtime errors only around its database section. This catch covers
        // anything raised before that, while fields are read and checked.
        bSalvar.setOnAction(e -> {
            try {
                salvar();
            } catch (Exception erro) {
                Alerta.mostrarAlerta(null, "Não foi possível salvar a movimentação", erro.getMessage());
            }
        });
    }

    private void iniciarCampos() {
        txData.setValue(LocalDate.now());
        txValor.setText("0,00");
        cbTipo.setItems(FXCollections.observableArrayList("ENTRADA", "SAÍDA"));
        cbTipo.getSelectionModel().select("ENTRADA");

        Texto.campoTextoMaiu(txDescricao);
        // The field accepts a sign, but salvar replaces it with the sign implied by the type.
        Valor.campoValorNegativoEPositivo(txValor);

        txDescricao.requestFocus();
    }

    public void setPassandoController(ConciliacaoController controllerConc, EntradaController controllerEnt) {
        this.conciliacaoController = controllerConc;
        this.entradaController = controllerEnt;

        // With an EntradaController the type is forced to ENTRADA and cannot be changed.
        // preencherValorETipo applies the same rule.
        if (this.entradaController != null) {
            cbTipo.setValue("ENTRADA");
            cbTipo.setDisable(true);
        }
    }

    /**
     * movimentoEmEdicao is not set here, so saving still inserts a new record. The bank is not
     * prefilled.
     */
    public void setValores(ExtratoBancario extrato) {
        preencherValorETipo(extrato);
        txDescricao.setText(extrato.getDescricao());
        txData.setValue(extrato.getData());
    }


    private void iniciarBanco() {
        List<String> bancos = dao.listarBancos(ESCOLHA);
        cbBanco.setItems(FXCollections.observableArrayList(bancos));
        // If the list is empty, nothing is selected and the bank value stays null.
        cbBanco.getSelectionModel().selectFirst();
    }

    private boolean validarDados(String textoValor, LocalDate data) {
        BigDecimal valor;
        try {
            // Receives text already normalised by salvar.
            valor = new BigDecimal(textoValor);
        } catch (NumberFormatException e) {
            Alerta.mostrarAlerta(null, "Valor inválido", "Formato numérico inválido!");
            return false;
        }

        // compareTo ignores scale, so 0 and 0.00 are both rejected.
        if (valor.compareTo(BigDecimal.ZERO) == 0) {
            Alerta.mostrarAlerta(null, "Valor inválido", "O valor não pode ser 0,00.");
            return false;
        }

        if (data == null) {
            Alerta.mostrarAlerta(null, "Data inválida", "Selecione uma data válida.");
            return false;
        }
        return true;
    }

    private void salvar() {
        String banco = cbBanco.getValue();
        String obs = txDescricao.getText().trim();
        // All dots are removed before the comma becomes the decimal point, so "1.234,56" becomes
        // "1234.56".
        String textoValor = txValor.getText().replace(".", "").replace(",", ".");
        LocalDate data = txData.getValue();
        String tipo = cbTipo.getValue();

        if (!validarDados(textoValor, data)) {
            return;
        }

        BigDecimal valor;

        try {
            // Parsed again because validarDados returns only a boolean. This branch runs only if
            // parsing fails here after having succeeded there.
            valor = new BigDecimal(textoValor);
        } catch (NumberFormatException e) {
            System.err.println("Erro inesperado, pois o valor já foi validado");
            return;
        }

        if (tipo == null || tipo.isBlank()) {
            Alerta.mostrarAlerta(null, "Tipo inválido", "Selecione se o lançamento é uma entrada ou saída.");
            return;
        }
        // The sign comes only from the type. For example, "-50" with ENTRADA gives 50, and "50"
        // with SAÍDA gives -50.
        valor = aplicarTipoAoValor(valor, tipo);

        try {
            if (movimentoEmEdicao != null) {
                // Modo edição
                ExtratoBancario alterado = new ExtratoBancario();
                alterado.setIdRegistro(movimentoEmEdicao.getIdRegistro());
                // The bank id is looked up by name and ESCOLHA.
                alterado.setIdBanco(dao.SelectIDBanco(banco, ESCOLHA));
                alterado.setBanco(banco);
                alterado.setDescricao(obs);
                alterado.setValor(valor);
                alterado.setData(data);
                alterado.setTipo(tipo);

                // The database is written before the in-memory row, so a failure here leaves the
                // table object unchanged.
                dao.atualizar(alterado);

                // Atualiza na tabela
                movimentoEmEdicao.setBanco(banco);
                movimentoEmEdicao.setIdBanco(alterado.getIdBanco());
                movimentoEmEdicao.setDescricao(obs);
                movimentoEmEdicao.setValor(valor);
                movimentoEmEdicao.setData(data);
                movimentoEmEdicao.setTipo(tipo);

                if (conciliacaoController != null) {
                    conciliacaoController.atualizarObjetoTabela(movimentoEmEdicao);
                }
                if (entradaController != null) {
                    entradaController.atualizarObjetoTabela(movimentoEmEdicao);
                }

                Alerta.mostrarInfo(null, "Alteração", "Movimentação alterada com sucesso.");

                // Fecha janela após alteração
                Platform.runLater(() -> bSalvar.getScene().getWindow().hide());

            } else {
                // Nova movimentação
                ExtratoBancario novoMov = new ExtratoBancario();
                novoMov.setBanco(banco);
                novoMov.setDescricao(obs);
                novoMov.setValor(valor);
                novoMov.setData(data);
                novoMov.setTipo(tipo);
                // New movements always start as not reconciled.
                novoMov.setStatus(ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO);
                novoMov.setIdBanco(dao.SelectIDBanco(banco, ESCOLHA));

                // The int returned by inserir becomes the record id before the object reaches any
                // table.
                int idTransacao = dao.inserir(novoMov.getIdBanco(), obs, valor, Date.valueOf(data), tipo, ESCOLHA);
                novoMov.setIdRegistro(idTransacao);

                if (conciliacaoController != null) {
                    conciliacaoController.adicionarObjetoTabela(novoMov);
                }
                if (entradaController != null) {
                    entradaController.adicionarObjetoTabela(novoMov);
                }

                // Unlike the other alerts here, this one is given the form's window as its owner.
                Alerta.RespostaUsuario resultado = Alerta.confirmar(bSalvar.getScene().getWindow(), "Movimentação Cadastrada", "Movimentação cadastrada com sucesso!\nDeseja lançar outra?");

                if (Alerta.RespostaUsuario.SIM == resultado) {
                    // Bank and date are kept for the next entry. Only description, value and type
                    // are reset.
                    limparCampos();
                    txDescricao.requestFocus();
                } else {
                    // Fecha janela após inserção finalizada
                    Platform.runLater(() -> bSalvar.getScene().getWindow().hide());
                }
            }

        } catch (RuntimeException e) {
            Alerta.mostrarAlerta(null, "Movimentação não gravada", e.getMessage());
        }
    }

    private void limparCampos() {
        txDescricao.setText("");
        txValor.setText("0,00");
        cbTipo.setValue("ENTRADA");
    }

    public void carregarDadosParaEdicao(ExtratoBancario mov) {
        this.movimentoEmEdicao = mov;
        cbBanco.setValue(mov.getBanco());
        txData.setValue(mov.getData());
        txDescricao.setText(mov.getDescricao());
        preencherValorETipo(mov);
        bSalvar.setText("Alterar");
    }

    private void preencherValorETipo(ExtratoBancario movimento) {
        BigDecimal valor = movimento.getValor();
        // The stored type is used when it is recognised. Otherwise tipoDoMovimento falls back to
        // the sign of the value.
        String tipo = entradaController != null ? "ENTRADA" : tipoDoMovimento(movimento.getTipo(), valor);

        cbTipo.setValue(tipo);
        // Shows the absolute value with a decimal comma and no thousands separator. For example,
        // -1234.50 becomes "1234,50".
        txValor.setText(valor.abs().toString().replace(".", ","));
    }

    /**
     * For example, valor 30 with tipo "saida" gives -30, while any type other than SAÍDA after
     * normalisation gives +30.
     */
    static BigDecimal aplicarTipoAoValor(BigDecimal valor, String tipo) {
        BigDecimal valorAbsoluto = valor.abs();
        return "SAÍDA".equals(normalizarTipo(tipo)) ? valorAbsoluto.negate() : valorAbsoluto;
    }

    /**
     * For example, tipo "saida" gives "SAÍDA". With tipo null, a value of -10 gives SAÍDA, and a
     * null value gives ENTRADA.
     */
    static String tipoDoMovimento(String tipo, BigDecimal valor) {
        String tipoNormalizado = normalizarTipo(tipo);
        if ("ENTRADA".equals(tipoNormalizado) || "SAÍDA".equals(tipoNormalizado)) return tipoNormalizado;
        return valor != null && valor.signum() < 0 ? "SAÍDA" : "ENTRADA";
    }

    private static String normalizarTipo(String tipo) {
        // Trims and upper-cases the text, and maps the unaccented SAIDA to SAÍDA. Null becomes "".
        return tipo == null ? "" : tipo.trim().toUpperCase().replace("SAIDA", "SAÍDA");
    }


}
