/*
 * Opens the company-customer form to create, edit or restore a customer, and reports the saved
 * customer back.
 */
package cadastro.cliente;

import cadastro.clientepf.model.ClientePJObjeto;
import cadastro.clientepj.controller.ClientePjController;

import javax.swing.JFrame;

/**
 * Cadastro de cliente pessoa jurídica aberto pelas telas Swing: usa a tela JavaFX clientepj.fxml.
 * Sem altCadastro ou delCadastro, abre um cadastro novo.
 */
public abstract class ClientePJ extends CadastroLegado<ClientePjController> {

    public ClientePJ(JFrame grid) {
        super(grid, "Cadastro de cliente pessoa jurídica", "/fxml/cadastro/cliente/clientepj.fxml");
    }

    public void altCadastro(int id) {
        preparar(c -> c.altCadastro(id));
    }

    /** Abre um cadastro deletado, para restaurá-lo. */
    public void delCadastro(int id) {
        // Calls the controller's restaurarCadastro. A later altCadastro would replace this,
        // because preparar keeps only the last preparo.
        preparar(c -> c.restaurarCadastro(id));
    }

    @Override
    void aoFechar(ClientePjController controller) {
        ClientePJObjeto cliente = controller.retornoClienteCad();
        if (cliente != null) {
            // The trade name fantasia is passed as the display name and cnpj as the document. An
            // atacado of 1 maps to true.
            devolver(cliente.getFantasia(), cliente.getObservacao(), cliente.getIdCliente(), cliente.getCnpj(),
                    cliente.getEndereco(), cliente.getEmail(), cliente.getTelefone1(), cliente.getAtacado() == 1);
        }
    }
}
