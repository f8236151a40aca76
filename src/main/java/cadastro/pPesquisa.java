/*
 * Turns a typed search term into a list of product ids through PesquisaDao, fills pListaProdPesq
 * with those products and then shows the window. The query is picked from the shape of the term,
 * with fallbacks: a barcode search falls back to a scale label, and a manufacturer-code search
 * falls back to the advanced description search. Subclasses supply three hooks. Two are forwarded
 * from the list panel when a product is chosen or focus must move, and the third runs when the
 * term is read as a scale label.
 */
package cadastro;

import conexao.ConexaoBD;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.List;

import javax.swing.JFrame;

import norvotor.ui.util.pesquisa.dao.PesquisaDao;
import norvotor.ui.util.pesquisa.model.BalancaEtiqueta;

/**
 * Janela Swing da pesquisa simples de produto. Mostra o pListaProdPesq com os produtos achados;
 * com um só resultado não abre e executa direto o retorno da tela que a usa.
 */
public abstract class pPesquisa extends JFrame {

    /**
     * Cap on the number of ids the advanced description search returns.
     */
    private static final int LIMITE = 1000;

    private final pListaProdPesq pLista;
    private final PesquisaDao dao = new PesquisaDao();

    public pPesquisa() {
        setTitle("Pesquisa de produto");
        // The anonymous subclass forwards the panel's two callbacks to this window's abstract
        // methods, so subclasses of pPesquisa receive them.
        pLista = new pListaProdPesq(this) {
            @Override
            public void execAposPesquisaDinamico() {
                execultarAposPesquisaDinamicofinal();
            }

            @Override
            public void focusAposPesquisaDinamica() {
                focusAposPesquisa();
            }
        };
        pLista.atualizarColuna();
        add(pLista);
        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Executado quando um produto é escolhido; os dados estão nos campos estáticos de pListaProdPesq.
     */
    public abstract void execultarAposPesquisaDinamicofinal();

    public abstract void focusAposPesquisa();

    /**
     * Executado quando o texto é uma etiqueta de balança, antes da busca pelo código do produto.
     */
    public abstract void codBalanca();

    public pListaProdPesq getpListaProdPesq() {
        return pLista;
    }

    /**
     * "#id" busca pelo id do sistema; 13 dígitos pelo código de barras (ou etiqueta de balança);
     * texto sem espaço com número pelo código do fabricante; o resto pela descrição.
     */
    public void setTextoPesq(String texto) {
        // Null becomes empty and the text is trimmed before normalizing. An empty term returns
        // before the table is cleared, so earlier results stay.
        String termo = PesquisaDao.normalizarTermoAvancado(texto == null ? "" : texto.trim());
        if (termo.isEmpty()) {
            return;
        }
        List<Integer> ids;
        // "#12" searches id 12. "#" alone or "#abc" fails to parse and gives an empty list, so the
        // table is cleared and the count shows 0.
        if (termo.startsWith("#")) {
            try {
                ids = dao.buscarIdsPorIdProduto(Integer.parseInt(termo.substring(1)));
            } catch (NumberFormatException e) {
                ids = List.of();
            }
        } else if (termo.length() == 13 && termo.chars().allMatch(Character::isDigit)) {
            ids = dao.buscarIdsPorCodigoBarra(termo);
            if (ids.isEmpty()) {
                ids = etiquetaBalanca(termo);
            }
        } else if (termo.matches(".*\\d.*") && !termo.contains(" ")) {
            ids = dao.buscarIdsPorCodigoFabricante(termo);
            if (ids.isEmpty()) {
                ids = dao.buscarIdsPesquisaAvancada(termo, LIMITE);
            }
        } else {
            ids = dao.buscarIdsPesquisaAvancada(termo, LIMITE);
        }
        pLista.limparTabela();
        // One connection serves every row. An exception stops the filling at that id and keeps the
        // rows added before it, yet the count label still shows ids.size().
        try (ConexaoBD cx = new ConexaoBD()) {
            for (Integer id : ids) {
                pLista.setProduto(String.valueOf(id), cx);
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        pLista.setQuantidadeLabel(ids.size());
        setVisible(true);
        pLista.semItens();
    }

    /**
     * Reads a 13-digit term as a scale label when its first character matches the configured
     * identifier. It then searches the product code cut from the label.
     */
    private List<Integer> etiquetaBalanca(String termo) {
        try {
            BalancaEtiqueta balanca = dao.carregarPametrosBalanca();
            // A mismatch returns empty without calling codBalanca.
            if (!termo.substring(0, 1).equals(balanca.getIdentificadorBalanca())) {
                return List.of();
            }
            // Takes indices 1 up to term1, exclusive, and parseInt drops leading zeros. With term1
            // = 6, "2000123456789" gives "00012", so the code searched is "12".
            int codProduto = Integer.parseInt(termo.substring(1, balanca.getTerm1()));
            // Runs before the lookup, even when the lookup then finds nothing.
            codBalanca();
            return dao.buscarIdsPorCodigoFabricante(String.valueOf(codProduto));
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return List.of();
        }
    }
}
