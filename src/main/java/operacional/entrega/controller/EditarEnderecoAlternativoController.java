/*
 * Backs a form that edits an existing alternative delivery address of a client. configurar must
 * run after FXML injection and before salvar, because it fills the fields and records the client
 * and address id that salvar sends back. salvar rebuilds an EnderecoEntrega with that id and
 * passes it to EnderecoAlternativoService.atualizar. On success it sets salvo and closes the
 * window, and the opener reads isSalvo to decide whether to refresh.
 */
package operacional.entrega.controller;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Texto;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import operacional.entrega.model.EnderecoEntrega;
import operacional.entrega.model.PedidoEntregaDados;
import operacional.entrega.service.EnderecoAlternativoService;

public class EditarEnderecoAlternativoController {

    @FXML private BorderPane raiz;
    @FXML private TextField campoNome, campoCep, campoLogradouro, campoNumero, campoComplemento,
            campoBairro, campoCidade, campoReferencia, campoContato, campoTelefone;
    @FXML private ComboBox<String> campoUf;

    private final EnderecoAlternativoService service;
    private PedidoEntregaDados cliente;
    private Integer idEndereco;
    private Stage stage;
    private boolean salvo;

    public EditarEnderecoAlternativoController() {
        this(new EnderecoAlternativoService());
    }

    /**
     * Package-private constructor that accepts another EnderecoAlternativoService; the public
     * no-argument constructor creates a default one.
     */
    EditarEnderecoAlternativoController(EnderecoAlternativoService service) {
        this.service = service;
    }

    @FXML
    private void initialize() {
        AlraResponsivo.instalar(raiz);
        // Input helpers are attached to the CEP and phone fields before configurar puts text into
        // them.
        Texto.campoCEP(campoCep);
        Texto.campoTelefone(campoTelefone);
        campoUf.getItems().setAll(CadastroEntregaController.UFS);
    }

    public void setStage(Stage stage) { this.stage = stage; }
    public boolean isSalvo() { return salvo; }

    public void configurar(PedidoEntregaDados cliente, EnderecoEntrega endereco) {
        this.cliente = cliente;
        this.idEndereco = endereco.idEndereco();
        campoNome.setText(endereco.nomeEnderecoEntrega());
        campoCep.setText(endereco.cep());
        campoLogradouro.setText(endereco.logradouro());
        campoNumero.setText(endereco.numero());
        campoComplemento.setText(endereco.complemento());
        campoBairro.setText(endereco.bairro());
        campoCidade.setText(endereco.cidade());
        campoUf.setValue(endereco.uf());
        campoReferencia.setText(endereco.pontoReferencia());
        campoContato.setText(endereco.contatoNome());
        campoTelefone.setText(endereco.contatoTelefone());
    }

    @FXML
    private void salvar() {
        try {
            // The id captured in configurar is reused, so the update targets the address that was
            // loaded. If configurar never ran, both cliente and the id are null here.
            service.atualizar(cliente, new EnderecoEntrega(idEndereco, false,
                    campoNome.getText(), campoCep.getText(), campoLogradouro.getText(),
                    campoNumero.getText(), campoComplemento.getText(), campoBairro.getText(),
                    campoCidade.getText(), campoUf.getValue(), campoReferencia.getText(),
                    campoContato.getText(), campoTelefone.getText()));
            // salvo is set only after atualizar returns. On an exception the window stays open
            // with the fields intact and the error is shown.
            salvo = true;
            if (stage != null) stage.close();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Closing without saving leaves salvo false.
     */
    @FXML private void cancelar() { if (stage != null) stage.close(); }
}
