/*
 * Drives the employee registration form, which is used both to create and to edit a record.
 * initialize applies input masks, fills the state, city and carrier combo boxes and wires the
 * buttons. recebeService must be called before novoFuncionario, setFuncionario or any save,
 * because all of them call the shared FuncionarioService. The funcionario field chooses the mode:
 * null means insert, non-null means update of that record's id. Saving builds a fresh
 * FuncionarioObjeto from the fields with masks stripped, sends it to the service and reloads the
 * employee list; on success it hides this form by toggling the sibling panes it finds by id in the
 * scene.
 */
package administrativo.funcionario.controller;

import administrativo.funcionario.service.FuncionarioService;
import administrativo.model.FuncionarioObjeto;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.ComboBx;
import norvotor.ui.util.Texto;

import java.util.Objects;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

public class CadastroFunController {

    @FXML private Parent                              raizMenuRevisada;
    @FXML private PasswordField                       txsenha;
    @FXML private Button                              btnvoltar;
    @FXML private TextField                           tnome;
    @FXML private TextField                           txcpf;
    @FXML private TextField                           txdata;
    @FXML private TextField                           tendereco;
    @FXML private TextField                           tbairro;
    @FXML private ComboBox<String>                    txcidade;
    @FXML private TextField                           tcep;
    @FXML private ComboBox<String>                    txuf;
    @FXML private TextField                           txtel1;
    @FXML private ComboBox<String>                    txop1;
    @FXML private TextField                           txtel2;
    @FXML private ComboBox<String>                    txop2;
    @FXML private TextField                           txxemail;
    @FXML private TextField                           txccargo;
    @FXML private TextField                           txloggin;
    @FXML private Button                              btnsalvar;



    /**
     * Null while creating a new employee and set by setFuncionario when editing. Only its id is
     * reused when saving, because the saved object is always rebuilt from the fields.
     */
    private FuncionarioObjeto                     funcionario;
    private FuncionarioService                    service;
    /**
     * Filled asynchronously in initialize and used only as the owner window of alerts; it stays
     * null until that deferred lookup has run.
     */
    private Stage                                 stage;
    /**
     * Last state for which the city list was loaded, so choosing the same state again does not
     * reload the cities.
     */
    private String                                ufVariavel;

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);

        //Pegar a janela atual
        Platform.runLater(() -> {
            // The lookup is deferred because the scene is normally not attached yet while the FXML
            // initialize runs; without a scene, or with a window that is not a Stage, stage stays
            // null.
            if (btnsalvar.getScene() != null) {
                Window janelaAtual = btnsalvar.getScene().getWindow();

                if (janelaAtual instanceof Stage janela) {
                    this.stage = janela;
                }
            }
        });

        iniciarCampos();
        iniciarEvento();
        carregarComboBox();
    }

    private void iniciarCampos() {
        Texto.campoTextoMaiu(tnome);
        Texto.campoCPF(txcpf);
        Texto.campoData(txdata);
        Texto.campoTextoMaiu(tendereco);
        Texto.campoTextoMaiu(tbairro);
        ComboBx.carregarEstados(txuf, txcidade);
        Texto.campoCEP(tcep);
        Texto.campoTelefone(txtel1);
        Texto.campoTelefone(txtel2);
        // Both carrier combos start on the "----" placeholder, which retornarObjFuncionario and
        // limparCampos also use as the default.
        carregarOperadoras(txop1);
        carregarOperadoras(txop2);
        Texto.campoTextoMaiu(txxemail);
        Texto.campoTextoMaiu(txccargo);
        Texto.campoTextoMaiu(txloggin);
        Texto.campoTextoMaiuEMinu(txsenha);
    }

    private void iniciarEvento() {
        btnvoltar.setOnAction(e -> voltar());
        btnsalvar.setOnAction(e -> salvarFuncionario());
        txuf.setOnAction(e -> cliqueNoUF());
    }

    private void cliqueNoUF() {
        // Objects.equals handles the first selection, when ufVariavel is still null, as well as a
        // cleared selection.
        if (!Objects.equals(ufVariavel, txuf.getValue())) {
            ComboBx.carregarMunicipio(txuf, txcidade);
            ufVariavel = txuf.getValue();
        }
    }

    private void voltar() {
        // The panes are found by id through the scene, so this form must sit in a scene that has
        // StackPanes with ids principal, cadastro and restricao; a missing one gives null and a
        // NullPointerException at setVisible.
        StackPane principal = (StackPane) btnvoltar.getScene().lookup("#principal");
        StackPane cadastro = (StackPane) btnvoltar.getScene().lookup("#cadastro");
        StackPane restricao = (StackPane) btnvoltar.getScene().lookup("#restricao");

        cadastro.setVisible(false);
        restricao.setVisible(false);
        principal.setVisible(true);
    }

    private void salvarFuncionario() {
        // The list is reloaded after either attempt, whether or not the service accepted the
        // record.
        if (funcionario == null) {
            insertFuncionario();
            service.carregarFuncionarios();
        } else {
            updateFuncionario();
            service.carregarFuncionarios();
        }
    }

    //getters and Setters
    public FuncionarioObjeto getFuncionario() {
        return funcionario;
    }

    public void setFuncionario(FuncionarioObjeto funcionario) {
        this.funcionario = funcionario;

        // The label switches to "Alterar" even when null is passed, although funcionario then
        // becomes null and the next save inserts.
        btnsalvar.setText("Alterar");
        if (funcionario != null) {
            carregarInfoFuncionario(funcionario);
        }
    }

    private void insertFuncionario() {
        // New records pass through aplicarPadraoNovoCadastro on the service before insertion. A
        // false result is reported to the user as a duplicate CPF or login.
        boolean registrado = service.insertFuncionario(
                service.aplicarPadraoNovoCadastro(retornarObjFuncionario()));
        if (registrado) {
            Alerta.mostrarInfo(stage, "Cadastro efetuado!");
            voltar();
        } else {
            Alerta.mostrarAlerta(stage, "Duplicidade de registro,\n Campo \"CPF\" ou \"Login\".");
        }
    }

    private void updateFuncionario() {
        FuncionarioObjeto funcionarioAux = retornarObjFuncionario();
        // The rebuilt object has no id of its own, so the id of the record being edited is copied
        // in; funcionario is non-null here because salvarFuncionario only calls this in edit mode.
        funcionarioAux.setId(funcionario.getId());

        boolean registrado = service.updateFuncionario(funcionarioAux);
        if (registrado) {
            Alerta.mostrarInfo(stage, "Registro atualizado!");
            voltar();
        } else {
            Alerta.mostrarAlerta(stage, "Duplicidade de registro,\n Campo \"CPF\" ou \"Login\".");
        }
    }

    private FuncionarioObjeto retornarObjFuncionario() {
        FuncionarioObjeto funcionario = new FuncionarioObjeto();
        funcionario.setNome(textoMaiusculo(tnome));
        // Mask characters are removed before storing. For example "123.456.789-00" with "[ .-]"
        // becomes "12345678900", and the phone "(11) 98765-4321" with "[ )(-]" becomes
        // "11987654321".
        funcionario.setCpf(textoSemMascara(txcpf,"[ .-]"));
        funcionario.setDataNasc(service.formatoParaDataSql(txdata.getText()));
        funcionario.setEndereco(textoMaiusculo(tendereco));
        funcionario.setBairro(textoMaiusculo(tbairro));
        funcionario.setCidade(valorCombo(txcidade));
        funcionario.setCep(textoSemMascara(tcep, "-"));
        funcionario.setUf(valorCombo(txuf));
        funcionario.setTel1(textoSemMascara(txtel1, "[ )(-]"));
        // An empty carrier combo falls back to the edited record's carrier, or to "----" when
        // there is no record or its carrier is blank.
        funcionario.setOp1(valorComboPadrao(txop1, operadoraAtual(funcionarioAtual() != null ? funcionarioAtual().getOp1() : null)));
        funcionario.setTel2(textoSemMascara(txtel2, "[ )(-]"));
        funcionario.setOp2(valorComboPadrao(txop2, operadoraAtual(funcionarioAtual() != null ? funcionarioAtual().getOp2() : null)));
        funcionario.setEmail(textoMaiusculo(txxemail));
        funcionario.setCargo(textoMaiusculo(txccargo));
        funcionario.setLogin(textoMaiusculo(txloggin));
        // The password is stored exactly as typed, without the uppercasing and trimming applied to
        // the other text fields.
        funcionario.setSenha(texto(txsenha));
        return funcionario;
    }

    private void carregarComboBox() {
        ComboBx.carregarEstados(txuf, txcidade);
    }

    private void carregarInfoFuncionario(FuncionarioObjeto funcionarioObj) {
        if (funcionarioObj == null) return;

        tnome.setText(texto(funcionarioObj.getNome()));
        txcpf.setText(texto(funcionarioObj.getCpf()));
        txdata.setText(service.formatoParaTela(funcionarioObj.getDataNasc()));
        tendereco.setText(texto(funcionarioObj.getEndereco()));
        tbairro.setText(texto(funcionarioObj.getBairro()));
        tcep.setText(texto(funcionarioObj.getCep()));
        // The state must be set and its city list loaded before the city is selected, or the city
        // would not be among the items. ufVariavel is synced so that the next state action does
        // not reload the list.
        txuf.setValue(funcionarioObj.getUf());
        ComboBx.carregarMunicipio(txuf, txcidade);
        ufVariavel = txuf.getValue();
        txcidade.getSelectionModel().select(funcionarioObj.getCidade());
        txtel1.setText(texto(funcionarioObj.getTel1()));
        txop1.setValue(operadoraAtual(funcionarioObj.getOp1()));
        txtel2.setText(texto(funcionarioObj.getTel2()));
        txop2.setValue(operadoraAtual(funcionarioObj.getOp2()));
        txxemail.setText(texto(funcionarioObj.getEmail()));
        txccargo.setText(texto(funcionarioObj.getCargo()));
        txloggin.setText(texto(funcionarioObj.getLogin()));
        txsenha.setText(texto(funcionarioObj.getSenha()));
    }

    public void recebeService(FuncionarioService service){
        this.service = service;
    }

    /**
     * Puts the form in insert mode: it clears every field and then fills it from the default
     * object returned by the service, so the form shows those defaults rather than blanks.
     */
    public void novoFuncionario() {
        funcionario = null;
        btnsalvar.setText("Salvar");
        limparCampos();
        carregarInfoFuncionario(service.retornarObjPadrao());
    }

    private FuncionarioObjeto funcionarioAtual() {
        return funcionario;
    }

    private String valorCombo(ComboBox<String> comboBox) {
        // Reads the selection model, then uppercases and trims the value; with no selection the
        // result is "".
        String valor = comboBox.getSelectionModel().getSelectedItem();
        return valor != null ? valor.toUpperCase().trim() : "";
    }

    private String operadoraAtual(String valorAtual) {
        return valorAtual != null && !valorAtual.isBlank() ? valorAtual : "----";
    }

    /**
     * Unlike valorCombo, this reads getValue and keeps the case, and it returns padrao when the
     * value is null or blank.
     */
    private String valorComboPadrao(ComboBox<String> comboBox, String padrao) {
        String valor = comboBox.getValue();
        return valor != null && !valor.isBlank() ? valor : padrao;
    }

    private String texto(TextInputControl campo) {
        return texto(campo.getText());
    }

    /**
     * Null becomes "", so the setText calls and the string helpers never receive null.
     */
    private String texto(String valor) {
        return valor != null ? valor : "";
    }

    private String textoMaiusculo(TextInputControl campo) {
        // For example "  rua a " becomes "RUA A".
        return texto(campo).toUpperCase().trim();
    }

    private String textoSemMascara(TextInputControl campo, String regex) {
        return texto(campo).replaceAll(regex, "");
    }

    private void carregarOperadoras(ComboBox<String> comboBox) {
        // setAll replaces any earlier items, so calling this twice does not duplicate the list.
        comboBox.getItems().setAll("----", "Vivo", "Tim", "Claro", "Oi", "Algar", "Nexte");
        comboBox.setValue("----");
    }

    private void limparCampos() {
        tnome.clear();
        txcpf.clear();
        txdata.clear();
        tendereco.clear();
        tbairro.clear();
        // The selections are cleared, but the city items stay loaded.
        txcidade.getSelectionModel().clearSelection();
        txuf.getSelectionModel().clearSelection();
        tcep.clear();
        txtel1.clear();
        txop1.setValue("----");
        txtel2.clear();
        txop2.setValue("----");
        txxemail.clear();
        txccargo.clear();
        txloggin.clear();
        txsenha.clear();
    }
}
