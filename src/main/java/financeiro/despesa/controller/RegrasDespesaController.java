/*
 * JavaFX controller for editing a three-level expense tree (group, then subgroup, then expense)
 * and the rule that sends supplier costs to an expense. It works out a node's kind from its depth
 * below the tree root, both when it builds each cell's context menu and when a CRUD action checks
 * the current selection. Each CRUD action reads the selected TreeItem and asks for a name in a
 * TextInputDialog. It then trims and uppercases the name, checks the DAO for duplicates, saves the
 * change, reloads the whole tree and reselects the affected path by name. Records are found by
 * name, so group and subgroup ids are looked up again from names on each action. The rule dialog
 * is built in code: a listener on the group combo refills a subgroup map, and the save step reads
 * that map back.
 */
package financeiro.despesa.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tema;

import financeiro.despesa.dao.CategoriaDespesaDAO;
import financeiro.despesa.dao.DescricaoDespesaDAO;
import financeiro.despesa.dao.FuncaoGrupo;
import financeiro.despesa.dao.FuncaoRegraDespesa;
import financeiro.despesa.dao.SubGrupoDAO;
import financeiro.despesa.model.ArvoreCategoria;
import financeiro.ui.BotoesFinanceiros;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class RegrasDespesaController {

    @FXML
    private Parent raizMenuRevisada;

    @FXML
    private TreeView<String> arvore;

    @FXML
    private Button bGrupo;

    @FXML
    private Button bSubGrupo;

    @FXML
    private Button bDespesa;

    @FXML
    private Button bRegra;

    /**
     * Fills the TreeView from the database each time the tree is reloaded after a change.
     */
    private final ArvoreCategoria arvoreCategoria = new ArvoreCategoria();
    /**
     * Subgroup DAO. Group deletion also goes through it, and it maps a group id to a name-to-id
     * map of that group's subgroups.
     */
    private final SubGrupoDAO dao = new SubGrupoDAO();
    private final CategoriaDespesaDAO daoCategoriaDespesa = new CategoriaDespesaDAO();
    /**
     * Reads and writes the expense rule setting and loads the group and subgroup name-to-id maps
     * used only by the rule dialog.
     */
    private final FuncaoRegraDespesa daoRegraDespesa = new FuncaoRegraDespesa();

    /**
     * Called after the FXML fields are injected. The tree is loaded before the cell factory is
     * set, and the buttons are wired separately from the per-cell context menus.
     */
    @FXML
    public void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        atualizarArvore();
        inicializarEventos();
        ArvoreCategoria.inicializarStyleArvore(arvore);
        inicializarMenuArvore();
    }

    /**
     * Each cell gets its own ContextMenu and its own set of nine MenuItems. The menu's contents
     * are rebuilt whenever the cell is given a different TreeItem, because cells are reused as the
     * tree scrolls and expands.
     */
    private void inicializarMenuArvore() {

        arvore.setCellFactory(tv -> {

            TreeCell<String> cell = new TreeCell<>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Empty cells must show no text, or a reused cell would keep the label of the
                    // item it showed before.
                    setText(empty ? null : item);
                }
            };

            ContextMenu menu = new ContextMenu();

            // ITENS DE GRUPO
            MenuItem itemNovoGrupo = new MenuItem("Novo Grupo");
            // The handlers do not use the cell's own item. Each action reads the tree's selection
            // model and checks the selected node's position again on its own.
            itemNovoGrupo.setOnAction(e -> criarNovoGrupo());

            MenuItem itemEditarGrupo = new MenuItem("Editar Grupo");
            itemEditarGrupo.setOnAction(e -> editarGrupo());

            MenuItem itemDeletarGrupo = new MenuItem("Deletar Grupo");
            itemDeletarGrupo.setOnAction(e -> deletarGrupo());

            // ITENS DE SUBGRUPO
            MenuItem itemNovoSubgrupo = new MenuItem("Novo Subgrupo");
            itemNovoSubgrupo.setOnAction(e -> criarNovoSubGrupo());

            MenuItem itemEditarSubgrupo = new MenuItem("Editar Subgrupo");
            itemEditarSubgrupo.setOnAction(e -> editarSubGrupo());

            MenuItem itemDeletarSubgrupo = new MenuItem("Deletar Subgrupo");
            itemDeletarSubgrupo.setOnAction(e -> deletarSubGrupo());

            // ITENS DE DESPESA
            MenuItem itemNovaDespesa = new MenuItem("Nova Despesa");
            itemNovaDespesa.setOnAction(e -> criarNovaDespesa());

            MenuItem itemEditarDespesa = new MenuItem("Editar Despesa");
            itemEditarDespesa.setOnAction(e -> editarDespesa());

            MenuItem itemDeletarDespesa = new MenuItem("Deletar Despesa");
            itemDeletarDespesa.setOnAction(e -> deletarDespesa());

            cell.setContextMenu(menu);

            // Monta o menu conforme o nível do item na árvore
            cell.treeItemProperty().addListener((obs, oldItem, newItem) -> {

                // Items are cleared first so that a reused cell does not add up entries from its
                // earlier level; a null item leaves the menu empty.
                menu.getItems().clear();

                if (newItem == null)
                    return;

                // Depth is the number of ancestors above the item. For example, root gives 0, a
                // group under root gives 1, a subgroup gives 2 and an expense gives 3.
                int level = 0;
                TreeItem<String> p = newItem;

                while (p.getParent() != null) {
                    p = p.getParent();
                    level++;
                }

                switch (level) {

                    case 1: // GRUPO
                        menu.getItems().addAll(
                                itemNovoSubgrupo,
                                itemEditarGrupo,
                                itemDeletarGrupo);
                        break;

                    case 2: // SUBGRUPO
                        menu.getItems().addAll(
                                itemNovaDespesa,
                                itemEditarSubgrupo,
                                itemDeletarSubgrupo);
                        break;

                    case 3: // DESPESA
                        menu.getItems().addAll(
                                itemEditarDespesa,
                                itemDeletarDespesa);
                        break;

                    // Level 0 (the root) and any depth above 3 both get only the new-group entry.
                    default: // RAIZ
                        menu.getItems().add(itemNovoGrupo);
                        break;
                }
            });

            return cell;
        });
    }

    private void deletarGrupo() {

        TreeItem<String> selecionado = arvore.getSelectionModel().getSelectedItem();

        // A group is a node whose parent is the tree root. This rejects the root itself and
        // anything deeper.
        if (selecionado == null || selecionado.getParent() != arvore.getRoot()) {
            Alerta.mostrarAlerta(null, "Selecione um grupo para deletar.");
            return;
        }

        String nomeGrupo = selecionado.getValue();

        boolean confirmar = Alerta.confirmar(null, "Deseja realmente deletar o grupo '" + nomeGrupo + "'?");

        if (!confirmar)
            return;

        // The group is deleted by name through the subgroup DAO. This call has no try/catch,
        // unlike the subgroup and expense deletions.
        dao.deleteGrupoDAO(nomeGrupo);
        atualizarArvore();
    }

    private void deletarSubGrupo() {

        TreeItem<String> selecionado = arvore.getSelectionModel().getSelectedItem();

        // A subgroup is a node whose grandparent is the root. The null-parent test stops a
        // NullPointerException when the root itself is selected.
        if (selecionado == null
                || selecionado.getParent() == null
                || selecionado.getParent().getParent() != arvore.getRoot()) {

            Alerta.mostrarAlerta(null, "Selecione um subgrupo para deletar.");
            return;
        }

        String nomeSubgrupo = selecionado.getValue();

        boolean confirmar = Alerta.confirmar(null, "Deseja realmente deletar o subgrupo '" + nomeSubgrupo + "'?");

        if (!confirmar)
            return;

        try {

            // Deletion is keyed only by the subgroup name; the parent group is not passed.
            dao.deletarSubGrupoDAO(nomeSubgrupo);

            atualizarArvore();

        } catch (Exception e) {

            System.err.println("Erro ao deletar subgrupo: " + e.getMessage());
            Alerta.mostrarAlerta(null, "Erro ao deletar subgrupo.");
        }
    }

    private void deletarDespesa() {

        TreeItem<String> selecionado = arvore.getSelectionModel().getSelectedItem();

        // Any leaf item is accepted here. The subgroup id is then resolved from the parent's name
        // within its group.
        if (selecionado == null || !selecionado.isLeaf()) {

            Alerta.mostrarAlerta(null, "Selecione uma despesa para deletar.");
            return;
        }

        String nomeDespesa = selecionado.getValue();
        String nomeSubgrupo = selecionado.getParent().getValue();

        // The confirmation is shown before any lookup, so a cancel never touches the database.
        boolean confirmar = Alerta.confirmar(null, "Deseja realmente deletar a despesa '" + nomeDespesa + "'?");

        if (!confirmar)
            return;

        try {

            DescricaoDespesaDAO descricaoDAO = new DescricaoDespesaDAO();

            // Looks up the subgroup by name within its group.
            int idGrupo = new FuncaoGrupo().retornarId(selecionado.getParent().getParent().getValue());
            // If the subgroup name is not a key in the returned map, unboxing the null Integer
            // throws, and the catch below turns that into the error alert.
            int idSubgrupo = dao.retornarSubGrupoByIdGrupo(idGrupo).get(nomeSubgrupo);

            // The expense is removed by its subgroup id together with its name.
            descricaoDAO.deletar(idSubgrupo, nomeDespesa);

            atualizarArvore();

        } catch (Exception e) {

            System.err.println("Erro ao deletar despesa: " + e.getMessage());
            Alerta.mostrarAlerta(null, "Erro ao deletar despesa.");
        }
    }

    private void editarDespesa() {

        TreeItem<String> selecionado = arvore.getSelectionModel().getSelectedItem();

        // Only a null selection is checked here. This action is reached only from the context
        // menu, which offers it only on level-3 items, so parent and grandparent are assumed to
        // exist.
        if (selecionado == null) {
            Alerta.mostrarAlerta(null, "Selecione um item.");
            return;
        }

        String nomeAtual = selecionado.getValue(); // despesa

        String nomeSubgrupo = selecionado.getParent().getValue();
        String nomeGrupo = selecionado.getParent().getParent().getValue();

        TextInputDialog dialog = new TextInputDialog(nomeAtual);
        prepararEntradaTexto(dialog);
        dialog.setTitle("Editar Despesa");
        dialog.setHeaderText("Subgrupo: " + nomeSubgrupo);
        dialog.setContentText("Novo nome para a despesa:");

        dialog.showAndWait().ifPresent(novoNome -> {

            // The rule is at least 2 characters after trimming. For example, " a " trims to "a"
            // and is rejected, while "ab" passes.
            if (novoNome == null || novoNome.trim().length() < 2) {
                Alerta.mostrarAlerta(null, "Informe um nome válido com pelo menos 2 caracteres.");
                return;
            }

            // Names are stored uppercase, and the duplicate check compares this uppercase form.
            // For example, "aluguel" is checked and saved as "ALUGUEL".
            String novaDescricao = novoNome.trim().toUpperCase();

            DescricaoDespesaDAO descDAO = new DescricaoDespesaDAO();

            try {

                int idGrupo = new FuncaoGrupo().retornarId(nomeGrupo);
                int idSub = dao.retornarSubGrupoByIdGrupo(idGrupo).get(nomeSubgrupo);

                List<String> lista = descDAO.retornarListaDespesaBySubGrupo(idSub);

                if (lista.contains(novaDescricao)) {
                    Alerta.mostrarAlerta(null, "Já existe uma despesa com esse nome neste subgrupo.");
                    return;
                }

                // The rename is keyed by the current name within this subgroup, the same scope as
                // the duplicate check above.
                descDAO.alterar(idSub, novaDescricao, nomeAtual);

                // Reselects the renamed expense through its full three-name path after the reload.
                atualizarArvoreSelecionando(nomeGrupo, nomeSubgrupo, novaDescricao);

            } catch (Exception e) {

                System.err.println("Erro ao editar despesa: " + e.getMessage());
                Alerta.mostrarAlerta(null, "Erro ao editar despesa.");
            }
        });
    }

    /**
     * The toolbar buttons reuse the context-menu actions. The create-subgroup and create-expense
     * actions find their target from the current selection, so the buttons work from deeper nodes
     * as well.
     */
    private void inicializarEventos() {
        bGrupo.setOnAction(e -> criarNovoGrupo());
        bSubGrupo.setOnAction(e -> criarNovoSubGrupo());
        bDespesa.setOnAction(e -> criarNovaDespesa());
        bRegra.setOnAction(e -> editarRegra());
    }

    /**
     * Shared setup for every name prompt. The dialog is owned by the tree's window only when the
     * tree is already in a shown scene. It is themed, and the dialog's buttons are adjusted.
     */
    private void prepararEntradaTexto(TextInputDialog dialog) {
        var janela = owner();
        if (janela != null) {
            // initOwner must be called before the dialog is shown, which is why this happens
            // during setup and not after showAndWait.
            dialog.initOwner(janela);
        }
        Tema.aplicar(dialog.getDialogPane());
        dialog.getEditor().getStyleClass().add("letra-campo");
        BotoesFinanceiros.ajustarDialogo(dialog);
    }

    private void editarRegra() {

        // The saved rule, group and subgroup are read once when the dialog opens. Both combos
        // start from these values.
        FuncaoRegraDespesa.ConfiguracaoRegraDespesa configuracao = daoRegraDespesa.retornarConfiguracao();
        LinkedHashMap<String, Integer> grupos = daoRegraDespesa.carregarGrupos();
        // Filled by the group-combo listener with the subgroups of the chosen group. salvarRegra
        // reads it later to turn the subgroup name into an id without another query.
        LinkedHashMap<String, Integer> subGruposSelecionados = new LinkedHashMap<>();

        var dialog = new javafx.scene.control.Dialog<ButtonType>();
        dialog.setTitle("Regra");
        var owner = owner();
        if (owner != null) {
            dialog.initOwner(owner);
        }

        // The three options share one ToggleGroup, so exactly one can stay selected.
        // selecionarRegra picks one before the dialog opens.
        javafx.scene.control.ToggleGroup grupoRegra = new javafx.scene.control.ToggleGroup();
        RadioButton regra1 = new RadioButton("Criando automaticamente grupo \"FORNECEDOR\" e despesa: \"NOME FANTASIA DA EMPRESA\" quando necessario");
        RadioButton regra2 = new RadioButton("Não criar grupos e despesa automaticamente, mas direcionar o custo para a função despesa");
        RadioButton regra3 = new RadioButton("Não direcionar o custo para a função despesas");
        regra1.setToggleGroup(grupoRegra);
        regra2.setToggleGroup(grupoRegra);
        regra3.setToggleGroup(grupoRegra);
        regra1.setWrapText(true);
        regra2.setWrapText(true);
        regra3.setWrapText(true);
        selecionarRegra(configuracao.getRegra(), regra1, regra2, regra3);

        ComboBox<String> cbGrupo = new ComboBox<>();
        ComboBox<String> cbSubGrupo = new ComboBox<>();
        // Both combos are editable, so the user can type a name that is not in the list.
        // valorCombo therefore reads the editor text.
        cbGrupo.setEditable(true);
        cbSubGrupo.setEditable(true);
        cbGrupo.setPrefWidth(300);
        cbSubGrupo.setPrefWidth(300);
        cbGrupo.getStyleClass().add("letra-campo");
        cbSubGrupo.getStyleClass().add("letra-campo");
        cbGrupo.getItems().addAll(grupos.keySet());
        // Every change of group value reloads the subgroup list. A name that is not among the
        // loaded groups leaves the subgroup list empty.
        cbGrupo.valueProperty().addListener((obs, antigo, novo) ->
                carregarSubGruposRegra(novo, grupos, subGruposSelecionados, cbSubGrupo));

        // The group is selected first so that its listener has already filled the subgroup list
        // before the saved subgroup is selected. The editor text is set as well because editable
        // combos are read through their editor.
        if (!configuracao.getGrupo().isBlank()) {
            cbGrupo.getSelectionModel().select(configuracao.getGrupo());
            cbGrupo.getEditor().setText(configuracao.getGrupo());
            if (!configuracao.getSubGrupo().isBlank()) {
                cbSubGrupo.getSelectionModel().select(configuracao.getSubGrupo());
                cbSubGrupo.getEditor().setText(configuracao.getSubGrupo());
            }
        }

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(6);
        Label labelGrupo = new Label("Grupo");
        Label labelSubGrupo = new Label("SubGrupo");
        labelGrupo.getStyleClass().add("letra-campo");
        labelSubGrupo.getStyleClass().add("letra-campo");
        grid.add(labelGrupo, 0, 0);
        grid.add(labelSubGrupo, 1, 0);
        grid.add(cbGrupo, 0, 1);
        grid.add(cbSubGrupo, 1, 1);

        Label titulo = new Label("Ao fazer a entrada de produto em estoque, direcionar o custo com fornecedor para a função despesa.");
        titulo.setWrapText(true);
        titulo.getStyleClass().add("letra-secundaria-h2");
        VBox conteudo = new VBox(12, titulo, new VBox(8, regra1, regra2, regra3), grid);
        conteudo.getStyleClass().add("backdown-secundaria");
        conteudo.setPadding(new Insets(8));
        conteudo.setPrefWidth(660);

        dialog.getDialogPane().setContent(conteudo);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().getStyleClass().add("backdown-secundaria");
        Tema.aplicar(dialog.getDialogPane());

        // lookupButton returns the nodes built for the OK and CANCEL types. Only through them can
        // the labels and style classes be changed.
        javafx.scene.control.Button botaoSalvar =
                (javafx.scene.control.Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        javafx.scene.control.Button botaoCancelar =
                (javafx.scene.control.Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        botaoSalvar.setText("Salvar Regra");
        botaoSalvar.getStyleClass().add("botao");
        botaoCancelar.setText("Cancelar");
        botaoCancelar.getStyleClass().add("botao");
        BotoesFinanceiros.ajustarDialogo(dialog);

        // Only the OK button leads to a save. Cancel or closing the window discards every choice
        // made in the dialog.
        dialog.showAndWait()
                .filter(ButtonType.OK::equals)
                .ifPresent(button -> salvarRegra(grupoRegra, regra1, regra2, cbGrupo, cbSubGrupo, grupos, subGruposSelecionados));
    }

    /**
     * Turns the stored rule number into a radio selection. For example, 2 selects the second
     * option, 3 the third, and any other value, including 0, selects the first.
     */
    private void selecionarRegra(int regra, RadioButton regra1, RadioButton regra2, RadioButton regra3) {
        switch (regra) {
            case 2 -> regra2.setSelected(true);
            case 3 -> regra3.setSelected(true);
            default -> regra1.setSelected(true);
        }
    }

    private void carregarSubGruposRegra(
            String grupo,
            LinkedHashMap<String, Integer> grupos,
            LinkedHashMap<String, Integer> subGruposSelecionados,
            ComboBox<String> cbSubGrupo) {

        // Clears both the map and the combo items before the lookup, so an unknown or null group
        // leaves no stale subgroups behind.
        subGruposSelecionados.clear();
        cbSubGrupo.getItems().clear();

        Integer idGrupo = grupos.get(grupo);

        if (idGrupo != null) {
            subGruposSelecionados.putAll(daoRegraDespesa.carregarSubGrupos(idGrupo));
            cbSubGrupo.getItems().addAll(subGruposSelecionados.keySet());
        }
    }

    private void salvarRegra(
            javafx.scene.control.ToggleGroup grupoRegra,
            RadioButton regra1,
            RadioButton regra2,
            ComboBox<String> cbGrupo,
            ComboBox<String> cbSubGrupo,
            LinkedHashMap<String, Integer> grupos,
            LinkedHashMap<String, Integer> subGruposSelecionados) {

        // Any exception from id lookup or saving is shown to the user through its message, and
        // nothing is reported as saved.
        try {
            int regra = regraSelecionada(grupoRegra, regra1, regra2);
            String grupo = valorCombo(cbGrupo);
            Integer idGrupoEncontrado = grupos.get(grupo);
            // An id from the loaded map is preferred. A typed name missing from the map is
            // resolved through the DAO, for example typing "OUTROS" leads to
            // retornarIdGrupo("OUTROS").
            int idGrupo = idGrupoEncontrado == null
                    ? daoRegraDespesa.retornarIdGrupo(grupo)
                    : idGrupoEncontrado;
            String subGrupo = valorCombo(cbSubGrupo);
            Integer idSubGrupoEncontrado = subGruposSelecionados.get(subGrupo);
            // The subgroup is resolved the same way: first from the map filled for the selected
            // group, otherwise by a DAO lookup scoped to the group id found just above.
            int idSubGrupo = idSubGrupoEncontrado == null
                    ? daoRegraDespesa.retornarIdSubGrupo(subGrupo, idGrupo)
                    : idSubGrupoEncontrado;

            daoRegraDespesa.salvarConfiguracao(regra, idGrupo, idSubGrupo);
            Alerta.mostrarInfo(owner(), "Configuração salva");

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    /**
     * Returns 1 or 2 for the first two buttons. Any other state, including no selection, returns
     * 3, so the three values match those read by selecionarRegra.
     */
    private int regraSelecionada(
            javafx.scene.control.ToggleGroup grupoRegra,
            RadioButton regra1,
            RadioButton regra2) {

        if (grupoRegra.getSelectedToggle() == regra1) {
            return 1;
        }
        if (grupoRegra.getSelectedToggle() == regra2) {
            return 2;
        }
        return 3;
    }

    private String valorCombo(ComboBox<String> comboBox) {
        // Editable combos are read from the editor text, which holds typed text even before it
        // becomes the value. Null becomes "" and the result is trimmed.
        String valor = comboBox.isEditable() ? comboBox.getEditor().getText() : comboBox.getValue();
        return valor == null ? "" : valor.trim();
    }

    // ============================
    // MÉTODOS DE CRUD
    // ============================

    private void criarNovoGrupo() {

        TextInputDialog dialog = new TextInputDialog();
        prepararEntradaTexto(dialog);

        dialog.setTitle("Novo Grupo de Despesa");
        dialog.setHeaderText(null);
        dialog.setContentText("Digite o nome do novo grupo:");

        dialog.showAndWait().ifPresent(nome -> {

            // A trimmed length of 1 or less is rejected, the same minimum of 2 characters used by
            // the other prompts.
            if (nome == null || nome.trim().length() <= 1) {
                Alerta.mostrarAlerta(null, "Informe um nome válido com pelo menos 2 caracteres.");
                return;
            }

            String nomeGrupo = nome.trim().toUpperCase();

            // The DAO reports a name that already exists by returning false, and the alert treats
            // false as a duplicate.
            boolean cadastrou = daoCategoriaDespesa.cadastrarGrupo(nomeGrupo);

            if (!cadastrou) {
                Alerta.mostrarAlerta(null, "Já existe um grupo com este nome.");
                return;
            }

            // Reselects the new group through a one-name path after the reload.
            atualizarArvoreSelecionando(nomeGrupo);

        });
    }

    private void criarNovoSubGrupo() {

        // The target group is found from any selected depth. For example, from a selected expense
        // the loop climbs to its subgroup, then to the group whose parent is the root.
        TreeItem<String> selecionado = arvore.getSelectionModel().getSelectedItem();

        // sobe até achar o grupo
        while (selecionado != null
                && selecionado.getParent() != null
                && selecionado.getParent() != arvore.getRoot()) {

            selecionado = selecionado.getParent();
        }

        // When the root is selected, or nothing is, the loop does not move and this check fails,
        // so the user is asked to pick a group.
        if (selecionado == null || selecionado.getParent() != arvore.getRoot()) {
            Alerta.mostrarAlerta(null, "Selecione um grupo para adicionar um subgrupo.");
            return;
        }

        String grupoNome = selecionado.getValue();

        TextInputDialog dialog = new TextInputDialog();
        prepararEntradaTexto(dialog);
        dialog.setTitle("Novo Subgrupo");
        dialog.setHeaderText("Grupo: " + grupoNome);
        dialog.setContentText("Digite o nome do subgrupo:");

        dialog.showAndWait().ifPresent(nome -> {

            if (nome == null || nome.trim().length() < 2) {
                Alerta.mostrarAlerta(null, "Informe um nome válido com pelo menos 2 caracteres.");
                return;
            }

            String nomeSubgrupo = nome.trim().toUpperCase();

            FuncaoGrupo funcaoGrupo = new FuncaoGrupo();

            try {

                int idGrupo = funcaoGrupo.retornarId(grupoNome);

                // Duplicates are checked only inside this group, so the same subgroup name may
                // exist under different groups.
                HashMap<String, Integer> idSubGrupo = dao.retornarSubGrupoByIdGrupo(idGrupo);

                if (idSubGrupo.containsKey(nomeSubgrupo)) {
                    Alerta.mostrarAlerta(null, "Já existe um subgrupo com este nome para este grupo.");
                    return;
                }

                dao.cadastrar(nomeSubgrupo, idGrupo);

                atualizarArvoreSelecionando(grupoNome, nomeSubgrupo);

            } catch (Exception e) {

                System.err.println("Erro ao cadastrar subgrupo: " + e.getMessage());
                Alerta.mostrarAlerta(null, "Erro ao cadastrar subgrupo.");
            }
        });
    }

    private void criarNovaDespesa() {

        // Climbs at most one level so that an expense resolves to its subgroup. When a group is
        // selected, this step moves up to the root, and the check below then rejects it.
        TreeItem<String> selecionado = arvore.getSelectionModel().getSelectedItem();

        if (selecionado != null
                && selecionado.getParent() != null
                && selecionado.getParent().getParent() != arvore.getRoot()) {

            selecionado = selecionado.getParent();
        }

        if (selecionado == null
                || selecionado.getParent() == null
                || selecionado.getParent().getParent() != arvore.getRoot()) {

            Alerta.mostrarAlerta(null, "Selecione um subgrupo para adicionar uma despesa.");
            return;
        }

        String nomeSubgrupo = selecionado.getValue();
        // The group name is taken from the tree so that the subgroup id can be found inside the
        // right group, since subgroup names are unique only per group.
        String nomeGrupo = selecionado.getParent().getValue();

        TextInputDialog dialog = new TextInputDialog();
        prepararEntradaTexto(dialog);
        dialog.setTitle("Nova Despesa");
        dialog.setHeaderText("Grupo: " + nomeGrupo + "\nSubgrupo: " + nomeSubgrupo);
        dialog.setContentText("Digite o nome da nova despesa:");

        dialog.showAndWait().ifPresent(nome -> {

            if (nome == null || nome.trim().length() < 2) {
                Alerta.mostrarAlerta(null, "Informe um nome válido com pelo menos 2 caracteres.");
                return;
            }

            String nomeDespesa = nome.trim().toUpperCase();

            DescricaoDespesaDAO funcaoDescricao = new DescricaoDespesaDAO();

            try {

                int idGrupo = new FuncaoGrupo().retornarId(nomeGrupo);
                int idSubGrupo = dao.retornarSubGrupoByIdGrupo(idGrupo).get(nomeSubgrupo);
                // Duplicates are checked only inside the target subgroup.
                List<String> despesas = funcaoDescricao.retornarListaDespesaBySubGrupo(idSubGrupo);

                if (despesas.contains(nomeDespesa)) {
                    Alerta.mostrarAlerta(null, "Já existe uma despesa com este nome para este subgrupo.");
                    return;
                }

                funcaoDescricao.cadastrar(idSubGrupo, nomeDespesa);

                // After the reload, the subgroup that now holds the new expense is selected, not
                // the expense itself.
                atualizarArvoreSelecionando(nomeGrupo, nomeSubgrupo);

            } catch (Exception e) {

                System.err.println("Erro ao cadastrar despesa: " + e.getMessage());
                Alerta.mostrarAlerta(null, "Erro ao cadastrar despesa.");
            }
        });
    }

    private void editarGrupo() {
        TreeItem<String> selecionado = arvore.getSelectionModel().getSelectedItem();
        // Same group-position rule as deletion: the parent must be the tree root.
        if (selecionado == null || selecionado.getParent() != arvore.getRoot()) {
            Alerta.mostrarAlerta(null, "Selecione um grupo para editar.");
            return;
        }
        String nomeAtual = selecionado.getValue();

        TextInputDialog dialog = new TextInputDialog(nomeAtual);
        prepararEntradaTexto(dialog);
        dialog.setTitle("Editar Grupo");
        dialog.setHeaderText(null);
        dialog.setContentText("Novo nome para o grupo:");

        dialog.showAndWait().ifPresent(novoNome -> {
            if (novoNome == null || novoNome.trim().length() < 2) {
                Alerta.mostrarAlerta(null, "Informe um nome válido com pelo menos 2 caracteres.");
                return;
            }
            String nomeNovo = novoNome.trim().toUpperCase();
            // The existence check uses the uppercased new name across all groups, not only among
            // siblings.
            if (daoCategoriaDespesa.grupoExiste(nomeNovo)) {
                Alerta.mostrarAlerta(null, "Já existe um grupo com esse nome.");
                return;
            }
            // The group is renamed in place by its current name, and the new name is selected
            // after the reload.
            daoCategoriaDespesa.updateGrupo(nomeNovo, nomeAtual);
            atualizarArvoreSelecionando(nomeNovo);
        });
    }

    private void editarSubGrupo() {
        TreeItem<String> selecionado = arvore.getSelectionModel().getSelectedItem();
        // Same subgroup-position rule as deletion: the grandparent must be the root, and the root
        // itself is excluded by the null-parent test.
        if (selecionado == null || selecionado.getParent() == null || selecionado.getParent().getParent() != arvore.getRoot()) {
            Alerta.mostrarAlerta(null, "Selecione um subgrupo para editar.");
            return;
        }
        String nomeAtual = selecionado.getValue();
        String nomeGrupo = selecionado.getParent().getValue();

        TextInputDialog dialog = new TextInputDialog(nomeAtual);
        prepararEntradaTexto(dialog);
        dialog.setTitle("Editar Subgrupo");
        dialog.setHeaderText("Grupo: " + nomeGrupo);
        dialog.setContentText("Novo nome para o subgrupo:");

        dialog.showAndWait().ifPresent(novoNome -> {
            if (novoNome == null || novoNome.trim().length() < 2) {
                Alerta.mostrarAlerta(null, "Informe um nome válido com pelo menos 2 caracteres.");
                return;
            }
            String nomeNovo = novoNome.trim().toUpperCase();
            FuncaoGrupo funcaoGrupo = new FuncaoGrupo();
            try {
                int idGrupo = funcaoGrupo.retornarId(nomeGrupo);
                // The duplicate check runs against the subgroups of this group only, before the
                // current id is looked up.
                if (dao.retornarSubGrupoByIdGrupo(idGrupo).containsKey(nomeNovo)) {
                    Alerta.mostrarAlerta(null, "Já existe um subgrupo com esse nome neste grupo.");
                    return;
                }
                // The subgroup id is looked up by its current name within this group. The group id
                // is passed along to the DAO.
                int idSubGrupo = dao.retornarSubGrupoByIdGrupo(idGrupo).get(nomeAtual);
                dao.alterar(nomeNovo, idSubGrupo, idGrupo);
                atualizarArvoreSelecionando(nomeGrupo, nomeNovo);
            } catch (Exception e) {
                System.err.println("Erro ao editar subgrupo: " + e.getMessage());
                Alerta.mostrarAlerta(null, "Erro ao editar subgrupo.");
            }
        });
    }

    // ============================
    // UTILITÁRIOS
    // ============================

    private void atualizarArvore() {
        // Rebuilds the whole tree from the database, so nodes are compared by name afterwards,
        // never by TreeItem instance.
        arvoreCategoria.carregarArvoreCategoriasJanelaRegra(arvore);
    }

    /**
     * The path runs from the group down. One name selects a group, two a subgroup and three an
     * expense.
     */
    private void atualizarArvoreSelecionando(String... caminho) {
        atualizarArvore();
        ArvoreCategoria.selecionarCaminho(arvore, caminho);
    }

    private javafx.stage.Window owner() {
        // Returns null until the tree is in a scene. Dialogs and alerts then open without an owner
        // window.
        return arvore != null && arvore.getScene() != null ? arvore.getScene().getWindow() : null;
    }
}
