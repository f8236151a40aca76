/*
 * Fills one item row. The setters write the id, codes, description, quantity and prices into
 * labels and size each font by text length. aplicarEscala stores a scale factor, rebuilds the
 * row's layout constraints and refits the fonts of the id, code, description and note labels.
 * Every font size goes through aplicarFonte, which scales a base size with AlraRem.rem and the
 * current escala. A value label therefore keeps whatever scale was in force when its setter ran,
 * so set the scale before the values if all labels should match. Product name and characteristic
 * are kept in fields and shown together in one label.
 */
package norvotor.ui.layoutitens.controller;

import norvotor.ui.responsivo.AlraRem;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class LayoutItensController {

    private static final double LARGURA_COLUNA_NUMERO = 50;
    private static final double ALTURA_MAXIMA_NOME_PRODUTO = 42;

    /**
     * Both parts are kept so either setter can rebuild the combined description. They start empty
     * rather than null.
     */
    private String produto = "";
    private String caracteristica = "";

    @FXML private AnchorPane rootPane;

    @FXML private Label espaco1;

    @FXML private Label txId;
    @FXML private Label txCodigoBarra;
    @FXML private Label txCodigo;


    @FXML private Label txProduto;
    @FXML private Label txCaracteristica;

    @FXML private Label espaco3;
    @FXML private Label espac2;

    @FXML private Label txQuantidade;
    @FXML private Label txValorUnitario;
    @FXML private Label txPrecoBruto;
    @FXML private Label txPrecoLiquido;
    @FXML private Label txObservacao;

    /**
     * Read by every font and width calculation; it stays 1.0 until aplicarEscala is called.
     */
    private double escala = 1.0;

    @FXML
    public void initialize() {}

    public void aplicarEscala(double novaEscala) {
        escala = novaEscala;

        // Runs first so the value block and the name height use the new scale before the fonts are
        // refit.
        ajustarLayoutReduzido();

        aplicarFonte(txId, 16);
        aplicarFonte(txCodigoBarra, 13);
        aplicarFonte(txCodigo, 13);
        ajustarFonteTextoPrincipal(txProduto);
        ajustarFonteTextoPrincipal(txCaracteristica);
        aplicarFonte(txObservacao, 12);
    }

    public void setCodigoBarra(String value) {
        txCodigoBarra.setText(value);
    }

    public void setCodigo(String value) {
        txCodigo.setText(value);
    }

    public void setId(String value) {
        txId.setText(value);
    }

    public void setProduto(String value) {
        produto = value;
        atualizarDescricaoProduto();
    }

    public void setCaracteristica(String value) {
        caracteristica = value;
        atualizarDescricaoProduto();
    }

    private void atualizarDescricaoProduto() {

        // Example: " Arroz " and "5kg" give "Arroz 5kg". If only one part is present, that part is
        // shown alone; if both are null, the label is empty.
        String nome = produto == null
                ? ""
                : produto.strip();

        String detalhe = caracteristica == null
                ? ""
                : caracteristica.strip();

        String descricao = nome;

        if (!detalhe.isEmpty()) {
            descricao = nome.isEmpty()
                    ? detalhe
                    : nome + " " + detalhe;
        }

        txProduto.setText(descricao);
        ajustarFonteTextoPrincipal(txProduto);

        /* A linha antiga de "caracteristica" não pode deixar espaço vazio. */

        txCaracteristica.setText("");
        // setManaged(false) is what frees the layout space; setVisible(false) alone would still
        // reserve it.
        txCaracteristica.setManaged(false);
        txCaracteristica.setVisible(false);

    }

    public void setQuantidade(String value) {
        txQuantidade.setText(value);
        ajustarFonteValor(txQuantidade, value);
    }

    public void setValorUnitario(String value) {
        txValorUnitario.setText(value);
        ajustarFonteValor(txValorUnitario, value);
    }

    public void setPrecoLiquido(String value) {
        txPrecoLiquido.setText(value);
        ajustarFonteValor(txPrecoLiquido, value);
    }

    public void setPrecoBruto(String value) {
        // The label is shown only when the text holds a nonzero digit. "0,00" hides it and frees
        // its space, while "12,50" shows it.
        boolean exibir = temValor(value);

        txPrecoBruto.setVisible(exibir);
        txPrecoBruto.setManaged(exibir);

        txPrecoBruto.setText(value);
        ajustarFonteValorPequeno(txPrecoBruto, value);
    }

    public void setObservcao(String value) {
        txObservacao.setText(value);
    }

    private void ajustarFonteValor(Label label, String valor) {
        int tamanho = valor == null
                ? 0
                : valor.length();

        // Longer texts get smaller base sizes. For example, "1.234,56" has 8 characters and gets
        // 15, while "12.345.678,90" has 13 and gets 13.
        int fonte = tamanho <= 6 ? 16 :
                tamanho <= 9 ? 15 :
                        tamanho <= 11 ? 14 :
                                tamanho <= 13 ? 13 :
                                        tamanho <= 16 ? 11 : 10;

        aplicarFonte(label, fonte);
    }

    private void ajustarFonteValorPequeno(Label label, String valor) {
        int tamanho = valor == null
                ? 0
                : valor.length();

        // Example: "R$ 1.234,56" has 11 characters and gets 13.
        int fonte = tamanho <= 9 ? 15 :
                tamanho <= 12 ? 13 :
                        tamanho <= 16 ? 11 : 10;

        aplicarFonte(label, fonte);
    }

    private void ajustarFonteTextoPrincipal(Label label) {

        String texto = label == null
                ? ""
                : label.getText();

        int tamanho = texto == null
                ? 0
                : texto.length();

        // Example: a 30-character description gets 15 and one of 60 gets 13. A null or empty label
        // text counts as length 0 and gets 16.
        int fonte = tamanho <= 24 ? 16 :
                tamanho <= 36 ? 15 :
                        tamanho <= 48 ? 14 : 13;

        aplicarFonte(label, fonte);
    }

    private void ajustarLayoutReduzido() {

        Label[] labels = {
                espaco1, txId, txCodigoBarra, txCodigo,
                txProduto, txCaracteristica, espaco3, espac2,
                txQuantidade, txValorUnitario, txPrecoBruto,
                txPrecoLiquido, txObservacao
        };

        // A minimum width of 0 lets each label shrink below its text width instead of forcing the
        // row wider; overflow is clipped by default.
        for (Label label : labels) {

            if (label != null) {
                label.setMinWidth(0);
                label.setTextOverrun(OverrunStyle.CLIP);
            }

        }

        Label[] labelsTextoProduto = {
                txCodigoBarra, txCodigo, txCaracteristica
        };

        // These three show an ellipsis instead of a hard clip when cut.
        for (Label label : labelsTextoProduto) {

            if (label != null) {
                label.setTextOverrun(OverrunStyle.ELLIPSIS);
            }

        }

        // The containers are reached by walking up from known labels, so this depends on the FXML
        // nesting: description column, then product block, then main row.
        Node colunaProduto = txProduto != null
                ? txProduto.getParent()
                : null;

        Node linhaCodigos = txCodigoBarra != null
                ? txCodigoBarra.getParent()
                : null;

        Node blocoProduto = colunaProduto != null
                ? colunaProduto.getParent()
                : null;

        Node linhaPrincipal = blocoProduto != null
                ? blocoProduto.getParent()
                : null;

        Node colunaNumero = txId != null
                ? txId.getParent()
                : null;

        Node colunaQuantidade = txQuantidade != null
                ? txQuantidade.getParent()
                : null;

        Node blocoValores = colunaQuantidade != null
                ? colunaQuantidade.getParent()
                : null;

        zerarLarguraMinima(colunaProduto);
        zerarLarguraMinima(linhaCodigos);

        zerarLarguraMinima(blocoProduto);
        zerarLarguraMinima(linhaPrincipal);

        // Hgrow takes effect only when the parent is an HBox. Here it lets the product block take
        // the width left over by the number column and the value block.
        if (blocoProduto != null) {
            HBox.setHgrow(
                    blocoProduto,
                    Priority.ALWAYS
            );
        }

        fixarColunaNumero(colunaNumero);
        fixarBlocoValores(blocoValores);

        if (txProduto != null) {

            double alturaNomeProduto =
                    AlraRem.rem(
                            escala,
                            ALTURA_MAXIMA_NOME_PRODUTO
                    );

            txProduto.setMaxWidth(Double.MAX_VALUE);
            // A preferred width of 0 together with Hgrow makes the width come from leftover space
            // rather than from the text length. Wrapping then starts at the available width, and
            // the scaled max height caps the lines shown.
            txProduto.setPrefWidth(0);

            txProduto.setWrapText(true);

            txProduto.setTextOverrun(OverrunStyle.ELLIPSIS);

            txProduto.setMaxHeight(alturaNomeProduto);

            HBox.setHgrow(
                    txProduto,
                    Priority.ALWAYS
            );

        }

        if (txCaracteristica != null) {

            txCaracteristica.setMaxWidth(Double.MAX_VALUE);

            HBox.setHgrow(
                    txCaracteristica,
                    Priority.ALWAYS
            );

        }

        if (txCodigoBarra != null) {

            txCodigoBarra.setMaxWidth(Double.MAX_VALUE);

            HBox.setHgrow(
                    txCodigoBarra,
                    Priority.ALWAYS
            );

        }

        if (txCodigo != null) {

            txCodigo.setMaxWidth(Double.MAX_VALUE);

            HBox.setHgrow(
                    txCodigo,
                    Priority.ALWAYS
            );

        }

        /* Escala reduzida (<100%): respiro mínimo */
        if (escala < 0.999) {

            // The 0.999 threshold treats scales just under 1, such as 0.9995, as normal. Below it,
            // the id's negative top margin shrinks from -10 to -2 and the note margin becomes
            // zero.
            VBox.setMargin(
                    txId,
                    new Insets(-2, 0, 0, 0)
            );

            Node linhaProduto = txProduto != null
                    ? txProduto.getParent()
                    : null;

            if (linhaProduto != null) {

                VBox.setMargin(
                        linhaProduto,
                        Insets.EMPTY
                );

            }

            VBox.setMargin(
                    txObservacao,
                    new Insets(0, 0, 0, 0)
            );

        }
        /* Escala normal (100%): valores originais */
        else {

            // At full scale the id is pulled up 10 and the note 5, tightening the row.
            VBox.setMargin(
                    txId,
                    new Insets(-10, 0, 0, 0)
            );

            Node linhaProduto = txProduto != null
                    ? txProduto.getParent()
                    : null;

            if (linhaProduto != null) {

                VBox.setMargin(
                        linhaProduto,
                        Insets.EMPTY
                );

            }

            VBox.setMargin(
                    txObservacao,
                    new Insets(-5, 0, 0, 0)
            );

        }

    }

    private void zerarLarguraMinima(Node node) {
        if (node instanceof Region region) {
            region.setMinWidth(0);
        }
    }

    private void fixarBlocoValores(Node node) {
        if (node instanceof Region region) {
            // Min, preferred and max all equal the scaled 320, so the value block neither shrinks
            // nor grows with the row.
            double largura = AlraRem.rem(escala, 320);
            region.setMinWidth(largura);
            region.setPrefWidth(largura);
            region.setMaxWidth(largura);
        }

        if (node != null) {
            HBox.setHgrow(
                    node,
                    Priority.NEVER
            );
        }
    }

    private void fixarColunaNumero(Node node) {

        if (node instanceof Region region) {
            // The number column stays 50 wide at every scale, unlike the value block.
            region.setMinWidth(
                    LARGURA_COLUNA_NUMERO
            );

            region.setPrefWidth(
                    LARGURA_COLUNA_NUMERO
            );

            region.setMaxWidth(
                    LARGURA_COLUNA_NUMERO
            );
        }

        if (node != null) {
            HBox.setHgrow(
                    node,
                    Priority.NEVER
            );
        }

    }

    private void aplicarFonte(Label label, double fonteBase) {
        if (label == null) return;

        // setStyle replaces the label's whole inline style, so only the font size set here
        // remains.
        label.setStyle(
                "-fx-font-size: " + AlraRem.rem(escala, fonteBase) + "px;"
        );
    }

    private boolean temValor(String value) {

        if (value == null || value.isBlank()) {
            return false;
        }

        // Only digits are kept, so "R$ 0,00" becomes "000", which has no nonzero digit and yields
        // false. Text with no digits also yields false.
        String digitos = value.replaceAll("[^0-9]", "");

        return !digitos.isBlank() &&
                digitos.chars().anyMatch(c -> c != '0');
    }
}
