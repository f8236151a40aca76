/*
 * Lists subproduct group names in a selection table and lets the user add, rename or delete them
 * through GrupoService. Every change reloads the whole list from the service, and aoFechar hands
 * control to the subclass's execultarAoFechar.
 */
package cadastro;

import cadastro.configurarsubproduto.service.GrupoService;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Manutenção dos grupos de subproduto (tbl_subproduto): novo, renomear e excluir. Ao fechar a tela
 * de origem recarrega os grupos em execultarAoFechar.
 */
public abstract class Grupo extends TabelaEscolha {

    private final GrupoService service = new GrupoService();

    public Grupo(JFrame origem) {
        super(origem, "Grupos de subproduto", "Grupo");
        JButton btNovo = new JButton("Novo");
        JButton btAlterar = new JButton("Alterar");
        JButton btExcluir = new JButton("Excluir");
        btNovo.addActionListener(e -> novo());
        // Alterar does nothing when no row is selected; with a selected row it reuses escolher,
        // which is the rename path.
        btAlterar.addActionListener(e -> {
            Object[] linha = linhaSelecionada();
            if (linha != null) {
                escolher(linha);
            }
        });
        btExcluir.addActionListener(e -> excluir());
        painelBotoes.add(btNovo);
        painelBotoes.add(btAlterar);
        painelBotoes.add(btExcluir);
        carregar();
        setVisible(true);
    }

    public abstract void execultarAoFechar();

    @Override
    protected void aoFechar() {
        execultarAoFechar();
    }

    private void carregar() {
        // Clearing first keeps rows from doubling on reload; a RuntimeException from the service
        // is shown and leaves the table empty or partly filled.
        model.setRowCount(0);
        try {
            for (cadastro.configurarsubproduto.model.Grupo g : service.buscarTodosOrdenadoPorNome()) {
                model.addRow(new Object[]{g.getGrupo()});
            }
        } catch (RuntimeException e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    private void novo() {
        String nome = JOptionPane.showInputDialog(this, "Nome do grupo:");
        // A cancelled dialog returns null and blank input is ignored; names are trimmed and
        // upper-cased, so " novo " is stored as NOVO.
        if (nome != null && !nome.isBlank()) {
            service.inserir(nome.trim().toUpperCase());
            carregar();
        }
    }

    /**
     * Renomeia o grupo escolhido.
     */
    @Override
    protected void escolher(Object[] linha) {
        String atual = (String) linha[0];
        String nome = JOptionPane.showInputDialog(this, "Novo nome do grupo:", atual);
        if (nome != null && !nome.isBlank()) {
            // The displayed name is passed as the key, so the service is told which stored name to
            // replace.
            service.atualizarNome(atual, nome.trim().toUpperCase());
            carregar();
        }
    }

    private void excluir() {
        Object[] linha = linhaSelecionada();
        // Deletes only when a row is selected and the user answers Yes; the name itself identifies
        // the group to delete.
        if (linha != null && JOptionPane.showConfirmDialog(this, "Excluir o grupo " + linha[0] + "?", "Atenção",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            service.deletarPorNome((String) linha[0]);
            carregar();
        }
    }
}
