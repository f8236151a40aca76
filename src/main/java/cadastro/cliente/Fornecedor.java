/*
 * Opens the supplier form. Unlike the customer variants, it reports the saved supplier through a
 * callback set on the controller rather than in aoFechar.
 */
package cadastro.cliente;

import cadastro.fornecedor.controller.CadastroFornecedorController;

import javax.swing.JFrame;

/**
 * Cadastro de fornecedor aberto pelas telas Swing: usa a tela JavaFX fornecedor.fxml. Sem
 * altCadastro ou delCadastro, abre um cadastro novo.
 */
public abstract class Fornecedor extends CadastroLegado<CadastroFornecedorController> {

    public Fornecedor(JFrame grid) {
        super(grid, "Cadastro de fornecedor", "/fxml/cadastro/cliente/fornecedor.fxml");
        preparar(this::retornarFornecedor);
    }

    public void altCadastro(int id) {
        preparar(c -> {
            // preparar replaces the preparo set in the constructor, so the callback must be
            // registered again here before the record is loaded.
            retornarFornecedor(c);
            c.altCadastro(id);
        });
    }

    /** Abre um cadastro deletado, para restaurá-lo. */
    public void delCadastro(int id) {
        preparar(c -> {
            retornarFornecedor(c);
            c.delCadastro(id);
        });
    }

    private void retornarFornecedor(CadastroFornecedorController c) {
        // Uses fantasia unless it is null or blank, in which case razaoSocial is used. Wholesale
        // is always false for suppliers.
        c.setRetornoFornecedor(f -> devolver(f.getFantasia() == null || f.getFantasia().isBlank() ? f.getRazaoSocial() : f.getFantasia(),
                f.getObs(), f.getId(), f.getCnpj(), f.getEndereco(), f.getEmail(), f.getTel1(), false));
    }

    @Override
    void aoFechar(CadastroFornecedorController controller) {
    }
}
