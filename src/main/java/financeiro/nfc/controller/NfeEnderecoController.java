/*
 * Edits one address held in a ListDadosEmitente. EMITENTE mode reads and writes the getters and
 * setters ending in R and the retirada flag, and DESTINATARIO mode uses those ending in E and the
 * entrega flag. After FXML loading the caller passes the stage to setStage and calls inicializar,
 * which copies the model into the form. A ViaCEP lookup can fill the street, neighbourhood, UF and
 * city, and saving validates the form, writes it back into the same model object and closes the
 * window. Every close, by save or by the window's close button, goes through fechar, which reports
 * the model's flag to the aposFechar callback, and the city combo is refilled from inf_ibge
 * whenever the chosen UF changes.
 */
package financeiro.nfc.controller;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.Validacao;
import norvotor.ui.util.Alerta;

import br.com.parg.viacep.ViaCEP;

import conexao.ConexaoBD;

import fiscal.nfe.ListDadosEmitente;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

public class NfeEnderecoController {

    @FXML
    private VBox jPanel5;
    @FXML
    private Label jLabel26;
    @FXML
    private ComboBox<String> txUF;
    @FXML
    private Label jLabel24;
    @FXML
    private TextField txLogadouro;
    @FXML
    private Label jLabel38;
    @FXML
    private Label jLabel33;
    @FXML
    private Label jLabel29;
    @FXML
    private TextField txBairro;
    @FXML
    private TextField txComplemento;
    @FXML
    private Label jLabel28;
    @FXML
    private TextField txNumero;
    @FXML
    private Label jLabel27;
    @FXML
    private TextField txCEP;
    @FXML
    private ComboBox<String> txMunicipio;
    @FXML
    private Button jButton1;
    @FXML
    private Label jLabel30;
    @FXML
    private TextField txCNPJ;
    @FXML
    private CheckBox cHabilitado;
    @FXML
    private Button jButton2;

    /**
     * Selects which half of the model's fields, and which flag, the form edits.
     */
    public enum EnderecoEnum {
        EMITENTE,
        DESTINATARIO
    }

    /**
     * The 27 codes offered in the UF combo; values from the model or from ViaCEP that are not in
     * this list are appended by selecionarValor.
     */
    private static final String[] UFS = {
        "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA",
        "MT", "MS", "MG", "PR", "PB", "PA", "PE", "PI", "RJ", "RN",
        "RS", "RO", "RR", "SC", "SE", "SP", "TO"
    };

    /**
     * UF for which the city list was last loaded; the handlers compare it with the combo value so
     * that reselecting the same UF or pressing Enter does not reload the list and wipe the chosen
     * city.
     */
    private Object ufTemporario;
    private ListDadosEmitente listEndereco;
    private EnderecoEnum operacao;
    /**
     * Receives the model's retirada or entrega flag once the window closes.
     */
    private Consumer<Boolean> aposFechar;
    private Stage stage;
    /**
     * Set by the first fechar call, so the callback runs at most once.
     */
    private boolean fechando;

    @FXML
    private void initialize() {
        txUF.getItems().setAll(UFS);
        txCEP.setTextFormatter(new TextFormatter<>(formatadorCep()));
        inicializarEventos();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        // The close request is consumed and routed through fechar so that closing with the window
        // button still runs the callback; the stage itself is closed there.
        this.stage.setOnCloseRequest(event -> {
            event.consume();
            fechar();
        });
    }

    /**
     * Call after FXML loading; a null model or mode leaves the form empty and keeps fechar from
     * running the callback.
     */
    public void inicializar(ListDadosEmitente listEndereco,
                            EnderecoEnum operacao,
                            boolean isHabilitado,
                            Consumer<Boolean> aposFechar) {
        this.listEndereco = listEndereco;
        this.operacao = operacao;
        this.aposFechar = aposFechar;
        // The checkbox starts from the caller's value, not from the model's flag.
        cHabilitado.setSelected(isHabilitado);
        carregar();
        // Deferred to run after the current UI event, so focus is requested once the form has been
        // set up.
        Platform.runLater(txCNPJ::requestFocus);
    }

    private void inicializarEventos() {
        // Reloads the city list only when the UF really changed, then records the new UF.
        txUF.setOnAction(e -> {
            if (!Objects.equals(ufTemporario, txUF.getValue())) {
                carregarMunicipios();
                ufTemporario = txUF.getValue();
            }
        });
        txUF.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                if (!Objects.equals(ufTemporario, txUF.getValue())) {
                    carregarMunicipios();
                    ufTemporario = txUF.getValue();
                }
                txMunicipio.requestFocus();
            }
        });

        // Enter moves focus through CNPJ, CEP, street, number, complement, neighbourhood, UF, city
        // and checkbox to the save button, where Enter saves.
        txCNPJ.setOnAction(e -> txCEP.requestFocus());
        txCEP.setOnAction(e -> txLogadouro.requestFocus());
        txLogadouro.setOnAction(e -> txNumero.requestFocus());
        txNumero.setOnAction(e -> txComplemento.requestFocus());
        txComplemento.setOnAction(e -> txBairro.requestFocus());
        txBairro.setOnAction(e -> txUF.requestFocus());
        txMunicipio.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                cHabilitado.requestFocus();
            }
        });
        cHabilitado.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                jButton1.requestFocus();
            }
        });

        jButton1.setOnAction(e -> salvar());
        jButton1.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                salvar();
            }
        });
        jButton2.setOnAction(e -> buscarPeloCep());
        jButton2.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                buscarPeloCep();
            }
        });

        selecionarAoFocar(txCNPJ);
        selecionarAoFocar(txCEP);
        selecionarAoFocar(txLogadouro);
        selecionarAoFocar(txBairro);
        selecionarAoFocar(txComplemento);
        selecionarAoFocar(txNumero);

        // Each field is cleaned when focus leaves it: the CNPJ is validated, the CEP reformatted,
        // the street, complement and neighbourhood cut to 60 characters, and the number
        // normalized.
        txCNPJ.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                validarCnpjCpf();
            }
        });
        txCEP.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                formatarCep();
            }
        });
        txLogadouro.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                limitarCampoSwing(txLogadouro, 60);
            }
        });
        txComplemento.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                limitarCampoSwing(txComplemento, 60);
            }
        });
        txBairro.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                limitarCampoSwing(txBairro, 60);
            }
        });
        txNumero.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                normalizarNumero();
            }
        });
        // Gaining focus on the city records the current UF, so a later UF action with the same
        // value keeps the list.
        txMunicipio.focusedProperty().addListener((obs, antigo, focado) -> {
            if (focado) {
                ufTemporario = txUF.getValue();
            }
        });
    }

    private void carregar() {
        // Without a model or a mode there is nothing to show, and the fields keep their current
        // text.
        if (listEndereco == null || operacao == null) {
            return;
        }

        if (operacao == EnderecoEnum.EMITENTE) {
            texto(txCNPJ, listEndereco.getCNPJR());
            texto(txLogadouro, listEndereco.getLogadouroR());
            texto(txNumero, listEndereco.getNumeroR());
            texto(txComplemento, listEndereco.getComplementoR());
            texto(txBairro, listEndereco.getBairroR());
            selecionarValor(txUF, listEndereco.getUFR());
            // Order matters: carregarMunicipios reads the UF just selected and clears the list, so
            // the municipality can only be selected after it.
            carregarMunicipios();
            selecionarValor(txMunicipio, listEndereco.getMunicipioR());
            // The stored CEP is shown with its hyphen when its soNumeros result has 8 characters.
            texto(txCEP, formatarCep(listEndereco.getCEPR()));
        } else if (operacao == EnderecoEnum.DESTINATARIO) {
            texto(txCNPJ, listEndereco.getCNPJE());
            texto(txLogadouro, listEndereco.getLogadouroE());
            texto(txNumero, listEndereco.getNumeroE());
            texto(txComplemento, listEndereco.getComplementoE());
            texto(txBairro, listEndereco.getBairroE());
            selecionarValor(txUF, listEndereco.getUFE());
            carregarMunicipios();
            selecionarValor(txMunicipio, listEndereco.getMunicipioE());
            texto(txCEP, formatarCep(listEndereco.getCEPE()));
        }
    }

    private void fechar() {
        if (fechando) {
            return;
        }
        fechando = true;
        if (stage != null) {
            stage.close();
        }
        // The callback gets the model's flag, not the checkbox, so closing without saving reports
        // the value the model already had.
        if (aposFechar != null && operacao != null && listEndereco != null) {
            aposFechar.accept(isEnderecoHabilitado());
        }
    }

    private boolean isEnderecoHabilitado() {
        if (operacao == EnderecoEnum.EMITENTE) {
            return listEndereco.isRetirada();
        }
        return listEndereco.isEntrega();
    }

    private void buscarPeloCep() {
        // An empty soNumeros result skips the lookup and only moves focus to the street.
        if (FabioUtil.soNumeros(txCEP.getText()).equals("")) {
            txLogadouro.requestFocus();
            return;
        }
        try {
            ViaCEP viaCep = new ViaCEP();
            viaCep.buscar(txCEP.getText());
            // Lookup results replace the street and the neighbourhood, each cut to 60 characters,
            // and the UF is set before carregarMunicipios so the city can be chosen from the new
            // list.
            texto(txLogadouro, FabioUtil.textoSimples(viaCep.getLogradouro()));
            limitarCampoSwing(txLogadouro, 60);
            texto(txBairro, FabioUtil.textoSimples(viaCep.getBairro()));
            limitarCampoSwing(txBairro, 60);
            selecionarValor(txUF, FabioUtil.textoSimples(viaCep.getUf()));
            carregarMunicipios();
            selecionarValor(txMunicipio, FabioUtil.textoSimples(viaCep.getLocalidade()));
            Platform.runLater(txNumero::requestFocus);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Não foi possível encontrar o CEP");
            Platform.runLater(txLogadouro::requestFocus);
        }
    }

    private void salvar() {
        try {
            // Each check throws with its message, which the catch shows as an alert, and the first
            // failing check stops the save before anything is written into the model. The street
            // and the neighbourhood need at least 2 characters after textoSimples, and the number
            // needs a non-empty soNumeros result.
            if (FabioUtil.textoSimples(txCNPJ.getText()).length() == 0) {
                throw new Exception("O Campo CNPJ é obrigatório");
            }
            if (FabioUtil.textoSimples(txLogadouro.getText()).length() < 2) {
                throw new Exception("O Campo Rua é obrigatório");
            }
            if (FabioUtil.soNumeros(txNumero.getText()).length() == 0) {
                throw new Exception("O Campo Número é obrigatório");
            }
            if (FabioUtil.textoSimples(txBairro.getText()).length() < 2) {
                throw new Exception("O Campo Bairro é obrigatório");
            }

            // The mode picks which setters run; the same form fields feed both sets.
            if (operacao == EnderecoEnum.EMITENTE) {
                listEndereco.setRetirada(cHabilitado.isSelected());
                listEndereco.setCNPJR(FabioUtil.textoSimples(txCNPJ.getText()));
                listEndereco.setLogadouroR(FabioUtil.textoSimples(txLogadouro.getText()));
                listEndereco.setNumeroR(FabioUtil.soNumeros(txNumero.getText()));
                listEndereco.setComplementoR(FabioUtil.textoSimples(txComplemento.getText()));
                listEndereco.setBairroR(FabioUtil.textoSimples(txBairro.getText()));
                listEndereco.setUFR(txUF.getValue());
                listEndereco.setMunicipioR(txMunicipio.getValue());
                listEndereco.setCEPR(FabioUtil.soNumeros(txCEP.getText()));
            }

            if (operacao == EnderecoEnum.DESTINATARIO) {
                listEndereco.setEntrega(cHabilitado.isSelected());
                listEndereco.setCNPJE(FabioUtil.textoSimples(txCNPJ.getText()));
                listEndereco.setLogadouroE(FabioUtil.textoSimples(txLogadouro.getText()));
                listEndereco.setNumeroE(FabioUtil.soNumeros(txNumero.getText()));
                listEndereco.setComplementoE(FabioUtil.textoSimples(txComplemento.getText()));
                listEndereco.setBairroE(FabioUtil.textoSimples(txBairro.getText()));
                listEndereco.setUFE(txUF.getValue());
                listEndereco.setMunicipioE(txMunicipio.getValue());
                listEndereco.setCEPE(FabioUtil.soNumeros(txCEP.getText()));
            }

            // The confirmation is shown before fechar closes the window and runs the callback.
            Alerta.mostrarInfo(owner(), "Dados atualizados");
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    private void carregarMunicipios() {
        // Cleared first, so a blank UF or a query error leaves the list empty or partial; errors
        // only go to standard error.
        txMunicipio.getItems().clear();
        String uf = txUF.getValue();
        if (uf == null || uf.isBlank()) {
            return;
        }
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("select municipio from inf_ibge where uf = ?")) {
            ps.setString(1, uf);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    txMunicipio.getItems().add(rs.getString("municipio"));
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Runs on focus loss. After soNumeros, 11 characters are checked as a CPF and 14 as a CNPJ; a
     * failed check or any other length, e.g. 9 characters, clears the field, which then fails
     * salvar's required check.
     */
    private void validarCnpjCpf() {
        txCNPJ.setText(FabioUtil.soNumeros(txCNPJ.getText()));
        String cnpj = txCNPJ.getText();
        if (cnpj.length() == 11) {
            if (!Validacao.isCPFValido(cnpj)) {
                Alerta.mostrarAlerta(owner(), "CPF inválido");
                txCNPJ.setText("");
            }
        } else if (cnpj.length() == 14) {
            if (!Validacao.isCNPJValido(cnpj)) {
                Alerta.mostrarAlerta(owner(), "CNPJ inválido");
                txCNPJ.setText("");
            }
        } else {
            txCNPJ.setText("");
        }
    }

    private void normalizarNumero() {
        String numero = FabioUtil.soNumeros(txNumero.getText());
        // An empty number becomes "0", which still passes salvar's required check.
        if (numero.length() == 0) {
            numero = "0";
        }
        txNumero.setText(numero);
    }

    private void formatarCep() {
        txCEP.setText(formatarCep(txCEP.getText()));
    }

    // Keeps the CEP field limited to 8 digits, formatted as 00000-000
    private UnaryOperator<TextFormatter.Change> formatadorCep() {
        return change -> {
            // Caret and selection moves pass through untouched.
            if (!change.isContentChange()) {
                return change;
            }
            String numeros = FabioUtil.soNumeros(change.getControlNewText());
            if (numeros.length() > 8) {
                numeros = numeros.substring(0, 8);
            }
            String formatado = formatarCep(numeros);
            // The whole control text is replaced by the reformatted value and the caret goes to
            // its end. For example, typing a ninth digit into 12345-678 gives nine characters,
            // which are cut to 8, so the field stays 12345-678.
            change.setRange(0, change.getControlText().length());
            change.setText(formatado);
            change.setCaretPosition(formatado.length());
            change.setAnchor(formatado.length());
            return change;
        };
    }

    /**
     * Only exactly 8 characters get the hyphen after the fifth, e.g. 12345678 becomes 12345-678,
     * while 1234567 stays 1234567 with no hyphen.
     */
    private String formatarCep(String valor) {
        String numeros = FabioUtil.soNumeros(valor);
        if (numeros.length() == 8) {
            return numeros.substring(0, 5) + "-" + numeros.substring(5);
        }
        return numeros;
    }

    // Truncates the field to the maximum length; an empty field becomes "0"
    private void limitarCampoSwing(TextField campo, int tamanhoMaximo) {
        // For example, a 75-character street keeps its first 60 characters.
        String valor = FabioUtil.textoSimples(campo.getText());
        if (valor.length() > tamanhoMaximo) {
            valor = valor.substring(0, tamanhoMaximo);
        }
        if (valor.length() == 0) {
            valor = "0";
        }
        campo.setText(FabioUtil.textoSimples(valor));
    }

    /**
     * The selection is deferred until the focusing event has been handled, so the whole text ends
     * up selected after a click or a Tab.
     */
    private void selecionarAoFocar(TextField campo) {
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (focado) {
                Platform.runLater(campo::selectAll);
            }
        });
    }

    private void selecionarValor(ComboBox<String> combo, String valor) {
        String texto = valor == null ? "" : valor;
        // Null or blank clears the selection; a value missing from the items is appended once, so
        // values outside the list still display.
        if (!texto.isBlank() && !combo.getItems().contains(texto)) {
            combo.getItems().add(texto);
        }
        combo.setValue(texto.isBlank() ? null : texto);
    }

    private void texto(TextField campo, String valor) {
        campo.setText(valor == null ? "" : valor);
    }

    /**
     * Alert owner: the injected stage, otherwise the window of jPanel5's scene, or null before the
     * panel is shown.
     */
    private Window owner() {
        if (stage != null) {
            return stage;
        }
        if (jPanel5 != null && jPanel5.getScene() != null) {
            return jPanel5.getScene().getWindow();
        }
        return null;
    }
}
