/*
 * Opens the individual-customer form to create, edit or restore a customer, and reports the saved
 * customer back.
 */
package cadastro.cliente;

import cadastro.clientepf.controller.ClientePfController;

import java.sql.SQLException;

import javax.swing.JFrame;

/**
 * Cadastro de cliente pessoa física aberto pelas telas Swing: usa a tela JavaFX clientepf.fxml.
 * Sem altCadastro ou restaurarCadastro, abre um cadastro novo.
 */
public abstract class ClientePF extends CadastroLegado<ClientePfController> {

    public ClientePF(JFrame grid) {
        super(grid, "Cliente", "/fxml/cadastro/cliente/clientepf.fxml");
    }

    public void altCadastro(int id) {
        // A Consumer cannot throw checked exceptions, so the SQLException is wrapped in an
        // IllegalStateException that keeps its message and cause.
        preparar(c -> {
            try {
                c.altCadastro(id);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    public void restaurarCadastro(int id) {
        preparar(c -> {
            try {
                c.restaurarCadastro(id);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    @Override
    void aoFechar(ClientePfController controller) {
        // Prefers retornoCliente and falls back to retornoClienteCad; if both are null, nothing is
        // returned to the caller.
        cadastro.clientepf.model.ClientePF cliente = controller.retornoCliente() != null ? controller.retornoCliente() : controller.retornoClienteCad();
        if (cliente != null) {
            // Only telefone1 and the street endereco go back. An atacado of 1 becomes true; any
            // other value becomes false.
            devolver(cliente.getNome(), cliente.getObservacao(), cliente.getIdCliente(), cliente.getCpf(),
                    cliente.getEndereco(), cliente.getEmail(), cliente.getTelefone1(), cliente.getAtacado() == 1);
        }
    }
}
