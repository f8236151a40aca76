package financeiro.despesa.model;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.responsivo.EscalaJanelaOrigem;
import norvotor.ui.util.Janela;
import norvotor.ui.util.Tema;

import financeiro.despesa.dao.CategoriaDespesaDAO;

import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Holds the last chosen category path in categoriaSelecionada. It is shared by the popup buttons
 * and the selection listener, so whichever ran last wins.
 */
public class ArvoreCategoria {
    //--- instancia para categoria dao
    private final CategoriaDespesaDAO categoriaDAO = new CategoriaDespesaDAO();

    //--- para pegar a categoria selecionada na arvore
    private String categoriaSelecionada;

    //==========================================================================
    /**
     * Abre um popup modal com a árvore de categorias para o usuário
     * escolher uma categoria ou remover o filtro.
     * <p>
     * A categoria escolhida é exibida como texto do botão informado.
     *
     * @param btnSelecionarCategoria o botão relacionado a TreeView
     */
    public void abrirPopupCategorias(Button btnSelecionarCategoria) {
        //--- TreeView raiz
        TreeItem<String> raiz = new TreeItem<>("Categorias");
        raiz.setExpanded(true);

        //--- carregando a arvore com as categorias
        List<TreeItem<String>> grupos = obterHierarquiaCategorias();
        raiz.getChildren().addAll(grupos);

        //--- apresenta a criação da arvore que simula a pasta
        TreeView<String> treePopup = new TreeView<>(raiz);
        // The root is only a container. Hiding it makes the groups the first visible level, and
        // path building leaves its label out.
        treePopup.setShowRoot(false);
        treePopup.getStyleClass().addAll("tabela", "letra-secundaria-h2");
        VBox.setVgrow(treePopup, javafx.scene.layout.Priority.ALWAYS);

        //--- opções de botões
        Button btnOk = new Button("Selecionar");
        Button btnLimpar = new Button("Sem Filtro");
        btnOk.getStyleClass().addAll("botao", "botao-invertido");
        btnLimpar.getStyleClass().add("botao");
        btnOk.setMaxWidth(Double.MAX_VALUE);
        btnLimpar.setMaxWidth(Double.MAX_VALUE);
        HBox acoes = new HBox(10, btnLimpar, btnOk);
        HBox.setHgrow(btnLimpar, javafx.scene.layout.Priority.ALWAYS);
        HBox.setHgrow(btnOk, javafx.scene.layout.Priority.ALWAYS);

        //--- mostrar o tree view com os botões
        VBox vbox = new VBox(12, treePopup, acoes);
        vbox.setPadding(new javafx.geometry.Insets(16));
        vbox.getStyleClass().add("backdown-secundaria");
        BotoesTemaInvertido.instalar(vbox);

        //--- cria a tela de mostra: popup
        Stage popup = new Stage();
        popup.setTitle("Selecionar Categoria");
        Scene cena = new Scene(vbox, 380, 460);
        Tema.aplicar(cena);
        popup.setScene(cena);
        // The popup gets an owner only when the button is already in a scene.
        if (btnSelecionarCategoria.getScene() != null) popup.initOwner(btnSelecionarCategoria.getScene().getWindow());
        popup.initModality(Modality.APPLICATION_MODAL);
        EscalaJanelaOrigem.instalar(popup);
        AlraResponsivo.instalar(vbox);
        // Pairs with the install above, so each opening releases what it registered.
        popup.setOnHidden(evento -> AlraResponsivo.desinstalar(vbox));

        //--- @ icone da janela
        popup.getIcons().add(new javafx.scene.image.Image(Janela.class.getResourceAsStream("/imagens/icone da janela.png")));

        inicializarStyleArvore(treePopup);

        //--- btnOk
        btnOk.setOnAction(e -> {
            TreeItem<String> selecionado = treePopup.getSelectionModel().getSelectedItem();
            // With nothing selected the popup stays open. Any node is accepted here, group or
            // subgroup too, unlike configurarSelecao, which keeps only leaves.
            if (selecionado != null) {
                categoriaSelecionada = obterCaminhoCompletoCategoria(selecionado);
                btnSelecionarCategoria.setText(categoriaSelecionada);
                popup.close();
            }
        });

        //--- btnLimpar
        btnLimpar.setOnAction(e -> {
            // null means no category filter.
            categoriaSelecionada = null;
            btnSelecionarCategoria.setText("Todas as categorias");
            popup.close();
        });

        popup.showAndWait();
    }

    /**
     * Carrega hierarquia de categorias pelo DAO.
     *
     * @return lista hierarquica de itens da TreeView no formato da plataforma JavaFX
     */
    private List<TreeItem<String>> obterHierarquiaCategorias() {
        return categoriaDAO.obterHierarquiaCategorias();
    }

    /**
     * Retorna o caminho completo até o nó selecionado.
     *
     * @param item TreeItem do caminho completo
     * @return texto formatado com "Categoria > Subgrupo > Descrição"
     */
    private String obterCaminhoCompletoCategoria(TreeItem<String> item) {
        // Builds the path from the leaf upward. For C under B under A under the root, it gives "A
        // > B > C".
        StringBuilder caminho = new StringBuilder();
        // Stops at the node without a parent, so the root text is never included. Called on the
        // root itself, it returns "".
        while (item != null && item.getParent() != null) {
            if (caminho.length() > 0) caminho.insert(0, " > ");
            caminho.insert(0, item.getValue());
            item = item.getParent();
        }
        return caminho.toString();
    }

    //==========================================================================

    /**
     * Carrega a árvore de categorias na TreeView informada,
     * sem configurar o listener de seleção.
     *
     * @param treeView o elemento que será atualizado a sua listagem
     */
    public void carregarArvoreCategoriasJanelaRegra(TreeView<String> treeView) {
        //--- TreeView raiz
        TreeItem<String> raiz = new TreeItem<>("Categorias");
        raiz.setExpanded(true);

        //--- carregando a arvore com as categorias
        List<TreeItem<String>> grupos = obterHierarquiaCategorias();
        raiz.getChildren().addAll(grupos);
        treeView.setRoot(raiz);
        treeView.setShowRoot(false);
    }

    //==========================================================================

    /**
     * Carrega a árvore com categorias no `TreeView` da interface gráfica.
     * A árvore possui a seguinte estrutura:
     * Grupo de Despesa→ Sub Grupo de Despesa → Descrição Despesa
     *
     * @param treeView o `TreeView` que será atualizado com as categorias
     */
    public void carregarArvoreCategorias(TreeView<String> treeView) {
        //--- TreeView raiz
        TreeItem<String> raiz = new TreeItem<>("Selecionar Categoria");
        raiz.setExpanded(true);

        //--- carregando a arvore com as categorias
        List<TreeItem<String>> grupos = obterHierarquiaCategorias();
        raiz.getChildren().addAll(grupos);
        treeView.setRoot(raiz);
        treeView.setShowRoot(false);

        //--- configurando o listener para controlar a condição da arvore com suas categorias
        configurarSelecao(treeView);
    }

    /**
     * Configura o listener de seleção na TreeView para capturar eventos.
     *
     * @param treeView a TreeView para capturar seleção do usuário
     */
    void configurarSelecao(TreeView<String> treeView) {
        treeView.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, newSel) -> {
            try {
                // Only leaves count. Choosing a group or subgroup clears the selection instead of
                // keeping a partial path.
                if (newSel != null && newSel.getChildren().isEmpty()) {
                    categoriaSelecionada = obterCaminhoCompletoCategoria(newSel);
                } else {
                    categoriaSelecionada = null; // Impede a seleção de um grupo ou subgrupo
                }
            } catch (Exception e) {
                System.err.println("Erro ao selecionar item na árvore: " + e.getMessage());
                categoriaSelecionada = null;
            }
        });

    }

    //==========================================================================

    /**
     * Seleciona na {@code TreeView} a categoria informada em formato textual
     * com separador {@code " > "}, no padrão:
     * <ul>
     *   <li>{@code Grupo de Despesa > Sub Grupo de Despesa > Descrição Despesa}</li>
     * </ul>
     *
     * <p>O método valida o formato da string, confirma o nome de cada nó
     * esperado (sem diferenciar maiúsculas/minúsculas), expande os ramos
     * percorridos e reflete a seleção na interface.</p>
     *
     * @param treeView           componente onde a categoria será localizada.
     * @param categoriaSelecionada texto completo representando o caminho da
     *                             categoria. Valores {@code null} ou em branco
     *                             são ignorados.
     */
    public static void selecionarCategoria(final TreeView<String> treeView, final String categoriaSelecionada) {
        //--- validação da entrada para certificar que é uma infomação qualidade e útil
        if (categoriaSelecionada == null || categoriaSelecionada.isBlank()) return;

        //--- o resultado da divisão
        final String[] partes = categoriaSelecionada.split(" > ");
        // Requires exactly three levels. A name that itself contains " > " splits into extra
        // segments, and the call is ignored.
        if (partes.length != 3) return;

        selecionarCaminho(treeView, partes);
    }

    //==========================================================================

    /**
     * Seleciona e expande, percorrendo os níveis informados,
     * consideram a busca sem diferenciar maiúsculas/minúsculas e
     * espaços extras são aparados antes da comparação.
     *
     * @param treeView     componente que contém a árvore de categorias.
     * @param caminho      valores esperados em cada nível (raiz → folha).
     * @return {@code true} caso o caminho seja localizado por completo;
     * {@code false} caso algum segmento não exista ou a TreeView esteja nula/vazia.
     */
    public static boolean selecionarCaminho(final TreeView<String> treeView, final String... caminho) {
        // Validação da árvore
        if (treeView == null || caminho == null || caminho.length == 0) {
            return false;
        }

        //--- no raiz
        TreeItem<String> atual = treeView.getRoot();
        if (atual == null) return false;

        //--- expande a raiz para deixar o filho visivel
        atual.setExpanded(true);

        // The first segment is matched among the root's children, because the root is not part of
        // the path.
        for (String parte : caminho) {
            // Valores nulos/branco inviabilizam a comparação
            if (parte == null || parte.isBlank()) return false;

            TreeItem<String> proximo = null;

            // If siblings share a name, the first match is taken.
            for (TreeItem<String> filho : atual.getChildren()) {
                // Compara ignorando diferenças de maiúsculas/minúsculas
                if (filho.getValue() != null &&
                        filho.getValue().equalsIgnoreCase(parte.trim())) {
                    proximo = filho;
                    break;
                }
            }

            if (proximo == null) {
                // Segmento não encontrado – interrompe o processo
                return false;
            }

            // Garante que o ramo percorrido fique visivel
            atual.setExpanded(true);
            atual = proximo;
        }

        // Após o último nível, torna-se item selecionado
        atual.setExpanded(true);
        // If configurarSelecao is installed on this tree, this selection also updates
        // categoriaSelecionada through its listener.
        treeView.getSelectionModel().select(atual);

        // Rola a tela para que a seleção fique visivel ao usuário
        int linha = treeView.getRow(atual);
        if (linha >= 0) treeView.scrollTo(linha);

        return true;
    }

    /**
     * Obtém a categoria selecionada pelo usuário na árvore de categorias.
     *
     * @return a categoria selecionada ou {@code null} se nenhuma foi escolhida.
     */
    public String getCategoriaSelecionada() {
        return categoriaSelecionada;
    }

    // ---- para organizar visualmente e padronizar a listagem da categorias na TreeView
    //==========================================================================

    /**
     * Configura o estilo e a hierarquia da árvore de categorias.
     *
     * @param arvore a arvore de categorias
     * @apiNote a ideia é separar os estilos para a categoria e subcategoria:
     * Grupo de Despesa -> Sub Grupo de Despesa -> Descrição Despesa
     */
    public static void inicializarStyleArvore(TreeView<String> arvore) {
        //--- configurando estilos para os grupos e subgrupos
        arvore.setCellFactory(tv -> new TreeCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so clearing the style on empty rows stops an old colour from
                // staying behind.
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    //--- configuração do estilo conforme o esperado da arvore
                    var nivel = calcularNivel(getTreeItem());
                    switch (nivel) {
                        case 1 -> setStyle("-fx-text-fill: darkblue; -fx-font-weight: bold;"); // Grupo de Despesa
                        case 2 -> setStyle("-fx-text-fill: darkgreen;"); // Sub Grupo de Despesa
                        case 3 -> setStyle("-fx-text-fill: black;-fx-font-style: italic;"); // Descrição Despesa
                        default -> setStyle("-fx-text-fill: black;");
                    }
                }
            }

            /**
             * Calcula o nível hierárquico do item na árvore.
             *
             * @param item o item da árvore
             * @return o nível hierárquico
             */
            private int calcularNivel(TreeItem<String> item) {
                // The hidden root is level 0, groups 1, subgroups 2 and descriptions 3.
                var nivel = 0;
                while (item.getParent() != null) {
                    nivel++;
                    item = item.getParent();
                }
                return nivel;
            }
        });
    }
}
