/*
 * Holds one editable product row as a set of JavaFX observable properties, one per column, each
 * exposed through a getter, a setter and a property accessor so that table cells or listeners can
 * bind to it directly. Text setters all pass through texto, so a null written through a setter is
 * stored as an empty string; writes made straight on a returned property object skip that mapping.
 * Numeric and tax values are kept as plain text, with no parsing or checking here. textoPesquisa
 * flattens most columns into one upper-case string for text search over the row.
 */
package cadastro.alterarProddutoTabela.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AlterarProdutoTabelaItem {

    /**
     * The IntegerProperty starts at 0 until setIdProduto runs, and textoPesquisa writes it as
     * decimal digits, so an unset row contributes "0" to the search text.
     */
    private final IntegerProperty idProduto = new SimpleIntegerProperty();
    /**
     * Plain flag with no logic in this class; it starts false, changes only when a caller sets it,
     * and is left out of textoPesquisa.
     */
    private final BooleanProperty linhaAlterada = new SimpleBooleanProperty();
    /**
     * Every text property starts as an empty string rather than null, so getters return "" for a
     * fresh row and textoPesquisa never sees null from an untouched column.
     */
    private final StringProperty codigoBarras = new SimpleStringProperty("");
    private final StringProperty codigoProduto = new SimpleStringProperty("");
    private final StringProperty produto = new SimpleStringProperty("");
    private final StringProperty caracteristica = new SimpleStringProperty("");
    private final StringProperty unCom = new SimpleStringProperty("");
    /**
     * quantidade, custoMedio, margem and preco are held as strings, so whatever format the caller
     * writes, for example "1.234,50", is kept and searched exactly as given.
     */
    private final StringProperty quantidade = new SimpleStringProperty("");
    private final StringProperty custoMedio = new SimpleStringProperty("");
    private final StringProperty margem = new SimpleStringProperty("");
    private final StringProperty preco = new SimpleStringProperty("");
    private final StringProperty ncm = new SimpleStringProperty("");
    private final StringProperty cest = new SimpleStringProperty("");
    /**
     * Unlike the other text columns, cfopEntrada starts with non-empty text instead of ""; setting
     * it to null later replaces that text with "". It is also not part of textoPesquisa.
     */
    private final StringProperty cfopEntrada = new SimpleStringProperty("CFOP entrada");
    private final StringProperty cfopSaida = new SimpleStringProperty("");
    private final StringProperty origemMercadoria = new SimpleStringProperty("");
    /**
     * Starts false and, like linhaAlterada, is not included in the search text.
     */
    private final BooleanProperty lote = new SimpleBooleanProperty();
    private final StringProperty cst = new SimpleStringProperty("");
    private final StringProperty icms = new SimpleStringProperty("");
    private final StringProperty redBc = new SimpleStringProperty("");
    private final StringProperty icmsSt = new SimpleStringProperty("");
    private final StringProperty redBcSt = new SimpleStringProperty("");
    private final StringProperty adicBcSt = new SimpleStringProperty("");
    private final StringProperty cstPis = new SimpleStringProperty("");
    private final StringProperty pis = new SimpleStringProperty("");
    private final StringProperty cstCofins = new SimpleStringProperty("");
    private final StringProperty cofins = new SimpleStringProperty("");
    private final StringProperty cstIbsCbs = new SimpleStringProperty("");
    private final StringProperty cclassTribIbsCbs = new SimpleStringProperty("");

    /**
     * Each column follows the same triple: the getter and setter read or write the property's
     * current value, and the accessor returns the same live object, so a change made through any
     * of the three is seen by the others and by bound listeners.
     */
    public int getIdProduto() { return idProduto.get(); }
    public void setIdProduto(int value) { idProduto.set(value); }
    public IntegerProperty idProdutoProperty() { return idProduto; }

    public boolean isLinhaAlterada() { return linhaAlterada.get(); }
    public void setLinhaAlterada(boolean value) { linhaAlterada.set(value); }
    public BooleanProperty linhaAlteradaProperty() { return linhaAlterada; }

    public String getCodigoBarras() { return codigoBarras.get(); }
    /**
     * texto turns null into "" before the property is set, so a cleared cell stays an empty
     * string; every String setter below repeats this pattern.
     */
    public void setCodigoBarras(String value) { codigoBarras.set(texto(value)); }
    public StringProperty codigoBarrasProperty() { return codigoBarras; }

    public String getCodigoProduto() { return codigoProduto.get(); }
    public void setCodigoProduto(String value) { codigoProduto.set(texto(value)); }
    public StringProperty codigoProdutoProperty() { return codigoProduto; }

    public String getProduto() { return produto.get(); }
    public void setProduto(String value) { produto.set(texto(value)); }
    public StringProperty produtoProperty() { return produto; }

    public String getCaracteristica() { return caracteristica.get(); }
    public void setCaracteristica(String value) { caracteristica.set(texto(value)); }
    public StringProperty caracteristicaProperty() { return caracteristica; }

    public String getUnCom() { return unCom.get(); }
    public void setUnCom(String value) { unCom.set(texto(value)); }
    public StringProperty unComProperty() { return unCom; }

    public String getQuantidade() { return quantidade.get(); }
    public void setQuantidade(String value) { quantidade.set(texto(value)); }
    public StringProperty quantidadeProperty() { return quantidade; }

    public String getCustoMedio() { return custoMedio.get(); }
    public void setCustoMedio(String value) { custoMedio.set(texto(value)); }
    public StringProperty custoMedioProperty() { return custoMedio; }

    public String getMargem() { return margem.get(); }
    public void setMargem(String value) { margem.set(texto(value)); }
    public StringProperty margemProperty() { return margem; }

    public String getPreco() { return preco.get(); }
    public void setPreco(String value) { preco.set(texto(value)); }
    public StringProperty precoProperty() { return preco; }

    public String getNcm() { return ncm.get(); }
    public void setNcm(String value) { ncm.set(texto(value)); }
    public StringProperty ncmProperty() { return ncm; }

    public String getCest() { return cest.get(); }
    public void setCest(String value) { cest.set(texto(value)); }
    public StringProperty cestProperty() { return cest; }

    public String getCfopEntrada() { return cfopEntrada.get(); }
    public void setCfopEntrada(String value) { cfopEntrada.set(texto(value)); }
    public StringProperty cfopEntradaProperty() { return cfopEntrada; }

    public String getCfopSaida() { return cfopSaida.get(); }
    public void setCfopSaida(String value) { cfopSaida.set(texto(value)); }
    public StringProperty cfopSaidaProperty() { return cfopSaida; }

    public String getOrigemMercadoria() { return origemMercadoria.get(); }
    public void setOrigemMercadoria(String value) { origemMercadoria.set(texto(value)); }
    public StringProperty origemMercadoriaProperty() { return origemMercadoria; }

    public boolean isLote() { return lote.get(); }
    public void setLote(boolean value) { lote.set(value); }
    public BooleanProperty loteProperty() { return lote; }

    public String getCst() { return cst.get(); }
    public void setCst(String value) { cst.set(texto(value)); }
    public StringProperty cstProperty() { return cst; }

    public String getIcms() { return icms.get(); }
    public void setIcms(String value) { icms.set(texto(value)); }
    public StringProperty icmsProperty() { return icms; }

    public String getRedBc() { return redBc.get(); }
    public void setRedBc(String value) { redBc.set(texto(value)); }
    public StringProperty redBcProperty() { return redBc; }

    public String getIcmsSt() { return icmsSt.get(); }
    public void setIcmsSt(String value) { icmsSt.set(texto(value)); }
    public StringProperty icmsStProperty() { return icmsSt; }

    public String getRedBcSt() { return redBcSt.get(); }
    public void setRedBcSt(String value) { redBcSt.set(texto(value)); }
    public StringProperty redBcStProperty() { return redBcSt; }

    public String getAdicBcSt() { return adicBcSt.get(); }
    public void setAdicBcSt(String value) { adicBcSt.set(texto(value)); }
    public StringProperty adicBcStProperty() { return adicBcSt; }

    public String getCstPis() { return cstPis.get(); }
    public void setCstPis(String value) { cstPis.set(texto(value)); }
    public StringProperty cstPisProperty() { return cstPis; }

    public String getPis() { return pis.get(); }
    public void setPis(String value) { pis.set(texto(value)); }
    public StringProperty pisProperty() { return pis; }

    public String getCstCofins() { return cstCofins.get(); }
    public void setCstCofins(String value) { cstCofins.set(texto(value)); }
    public StringProperty cstCofinsProperty() { return cstCofins; }

    public String getCofins() { return cofins.get(); }
    public void setCofins(String value) { cofins.set(texto(value)); }
    public StringProperty cofinsProperty() { return cofins; }

    public String getCstIbsCbs() { return cstIbsCbs.get(); }
    public void setCstIbsCbs(String value) { cstIbsCbs.set(texto(value)); }
    public StringProperty cstIbsCbsProperty() { return cstIbsCbs; }

    public String getCclassTribIbsCbs() { return cclassTribIbsCbs.get(); }
    public void setCclassTribIbsCbs(String value) { cclassTribIbsCbs.set(texto(value)); }
    public StringProperty cclassTribIbsCbsProperty() { return cclassTribIbsCbs; }

    /**
     * Builds the row's search key: the id, then most text columns in a fixed order, joined by
     * single spaces and upper-cased. Empty columns still add their separator, so with id 7,
     * produto "caneta" and the rest empty the result starts "7   CANETA". cfopEntrada, redBc,
     * icmsSt, redBcSt, adicBcSt, cstPis, cstCofins and both booleans are skipped, so a term found
     * only in those will not match.
     */
    public String textoPesquisa() {
        // toUpperCase() uses the default locale, so a search term compared against this needs the
        // same upper-casing; String.join writes "null" for a null element, which can only arise if
        // a property was set to null directly.
        return String.join(" ",
                String.valueOf(getIdProduto()),
                getCodigoBarras(),
                getCodigoProduto(),
                getProduto(),
                getCaracteristica(),
                getUnCom(),
                getQuantidade(),
                getCustoMedio(),
                getMargem(),
                getPreco(),
                getNcm(),
                getCest(),
                getCfopSaida(),
                getOrigemMercadoria(),
                getCst(),
                getIcms(),
                getPis(),
                getCofins(),
                getCstIbsCbs(),
                getCclassTribIbsCbs()
        ).toUpperCase();
    }

    /**
     * Shared null guard for the text setters; non-null values, including blank or whitespace-only
     * ones, pass through unchanged.
     */
    private static String texto(String valor) {
        return valor == null ? "" : valor;
    }
}
