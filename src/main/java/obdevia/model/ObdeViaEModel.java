/*
 * Holds the state of one stock entry built from an invoice: supplier, invoice number, date and
 * total, duplicates, items, the parsed XML and the fiscal review results. Most members are plain
 * get/set pairs. The item list is fixed at construction, and replacing the fiscal reviews clears
 * their confirmation flag.
 */
package obdevia.model;

import obdevia.revisaofiscal.model.RevisaoFiscalItem;
import obdevia.xml.Duplicata;
import obdevia.xml.EntradaXML;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.swing.table.DefaultTableModel;

/**
 * Model para entrada de estoque
 */
public class ObdeViaEModel {

    /**
     * Defaults to 300000 until setIdFornecedor is called.
     */
    private int idFornecedor = 300000;
    private String fantasia;
    private DefaultTableModel tabelaModel;
    /**
     * Starts at zero so the getter returns non-null until a setter replaces it.
     */
    private BigDecimal valorNotaFiscal = BigDecimal.ZERO;
    private String numeroNF;
    private Date dataEmissao;
    private int regraDespesa;
    private ArrayList<Duplicata> listaDuplicatas;
    /**
     * Final and never null; the same instance is returned by the getter and appended to by
     * addListaItemObdeVia.
     */
    private final ObservableList<ItemObdeVia> listaItemObdeVia;
    private EntradaXML entradaXML;
    /**
     * Starts as an empty immutable list; setRevisoesFiscais always stores an unmodifiable copy.
     */
    private List<RevisaoFiscalItem> revisoesFiscais = List.of();
    private boolean revisaoFiscalConfirmada;

    /**
     * Keeps the caller's list itself, so anything observing it sees later additions; null is
     * replaced by a new empty list.
     */
    public ObdeViaEModel(ObservableList<ItemObdeVia> listaItemObdeVia) {
        this.listaItemObdeVia = listaItemObdeVia == null
                ? FXCollections.observableArrayList()
                : listaItemObdeVia;
    }

    public int getIdFornecedor() {
        return idFornecedor;
    }

    public void setIdFornecedor(int idFornecedor) {
        this.idFornecedor = idFornecedor;
    }

    /**
     * With no name set, this stores and returns the placeholder text; after setFantasia(null), the
     * next read restores the placeholder.
     */
    public String getFantasia() {
        if (fantasia == null) {
            fantasia = "NÃO INFORMADO";
        }
        return fantasia;
    }

    public void setFantasia(String fantasia) {
        this.fantasia = fantasia;
    }

    public DefaultTableModel getTabelaModel() {
        return tabelaModel;
    }

    public void setTabelaModel(DefaultTableModel tabelaModel) {
        this.tabelaModel = tabelaModel;
    }

    public BigDecimal getValorNotaFiscal() {
        return valorNotaFiscal;
    }

    public void setValorNotaFiscal(BigDecimal valorNotaFiscal) {
        this.valorNotaFiscal = valorNotaFiscal;
    }

    public int getRegraDespesa() {
        return regraDespesa;
    }

    public void setRegraDespesa(int regraDespesa) {
        this.regraDespesa = regraDespesa;
    }

    public ArrayList<Duplicata> getListaDuplicatas() {
        return listaDuplicatas;
    }

    public void setListaDuplicatas(ArrayList<Duplicata> listaDuplicatas) {
        this.listaDuplicatas = listaDuplicatas;
    }

    public EntradaXML getEntradaXML() {
        return entradaXML;
    }

    public void setEntradaXML(EntradaXML entradaXML) {
        this.entradaXML = entradaXML;
    }

    public List<RevisaoFiscalItem> getRevisoesFiscais() {
        return revisoesFiscais;
    }

    /**
     * Copying shields the model from later changes to the caller's list, and null becomes empty. A
     * list with null elements makes List.copyOf throw NullPointerException. New reviews always
     * need to be confirmed again.
     */
    public void setRevisoesFiscais(List<RevisaoFiscalItem> revisoesFiscais) {
        this.revisoesFiscais = revisoesFiscais == null ? List.of() : List.copyOf(revisoesFiscais);
        this.revisaoFiscalConfirmada = false;
    }

    public boolean isRevisaoFiscalConfirmada() {
        return revisaoFiscalConfirmada;
    }

    public void setRevisaoFiscalConfirmada(boolean revisaoFiscalConfirmada) {
        this.revisaoFiscalConfirmada = revisaoFiscalConfirmada;
    }

    public void addListaItemObdeVia(ItemObdeVia item) {
        listaItemObdeVia.add(item);
    }

    public ObservableList<ItemObdeVia> getListaItemObdeVia() {
        return listaItemObdeVia;
    }

    public String getNumeroNF() {
        return numeroNF;
    }

    public void setNumeroNF(String numeroNF) {
        this.numeroNF = numeroNF;
    }

    public Date getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(Date dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

}
