/*
 * Carries the data for a per-client duplicata report: an Emit object, two filter texts, an issue
 * date, an employee, a register number, payment dates, monetary totals and three lists of
 * ClienteObjeto, DuplicatasCompensadasObjeto and ClienteEmDebito. Nothing here computes. Each
 * total is stored exactly as its setter receives it, so a caller that fills the lists must set the
 * totals itself if they are to agree. The lists start empty and can be replaced with setters,
 * while only clientes and duplicatasCompensadasObjeto also have add methods.
 */
package financeiro.duplicata.objeto;

import impressao.compxml.Emit;

import java.math.BigDecimal;
import java.util.ArrayList;

public class RelatDuplicatasPorCLienteObjeto {

    /**
     * filtro and filtro2 are independent texts, and no rule here ties one to the other.
     */
    private String filtro;
    private ArrayList<ClienteObjeto> clientes = new ArrayList<>();
    
    private ArrayList<DuplicatasCompensadasObjeto> duplicatasCompensadasObjeto = new ArrayList<>();
    /**
     * Starts as a fresh Emit, so getEmit returns a usable object until setEmitente swaps in the
     * caller's one, or null if null is passed.
     */
    private Emit emit = new Emit();
    
    /**
     * These begin null. The class never derives total from vencido and aVencer, so each holds only
     * what its setter last received.
     */
    private BigDecimal vencido;
    private BigDecimal aVencer;
    private BigDecimal total;
    
    private int registro;
    private String emissao;
    
    private String funcionario;
    private String filtro2;
    /**
     * Both payment dates are plain strings, with no parsing and no check that one comes before the
     * other.
     */
    private String dataPagamento01;
    private String dataPagamento02;
    /**
     * All eight totals start null, so a getter called before its setter returns null rather than
     * zero.
     */
    private BigDecimal totalValorOriginal;
    private BigDecimal totalAcrescimo;
    private BigDecimal totalDesconto;
    private BigDecimal totalValorLiquido;
    private BigDecimal totalDinheiro;
    private BigDecimal totalCartao;
    private BigDecimal totalBanco;
    private BigDecimal totalEmHaver;
    
    /**
     * This list has no add method. It grows only by mutating the list getListClientes returns, or
     * it is swapped whole through setListClientes.
     */
    private ArrayList<ClienteEmDebito> listClientes = new ArrayList<>();

    public int getRegistro() {
        return registro;
    }

    public String getFiltro2() {
        return filtro2;
    }

    public void setFiltro2(String filtro2) {
        this.filtro2 = filtro2;
    }

    
    public void setRegistro(int registro) {
        this.registro = registro;
    }
    

    public String getFiltro() {
        return filtro;
    }

    public void setFiltro(String filtro) {
        this.filtro = filtro;
    }

    public String getEmissao() {
        return emissao;
    }

    public void setEmissao(String emissao) {
        this.emissao = emissao;
    }
    
    public String getFuncionario() {
        return funcionario;
    }

    public void setFuncionario(String funcionario) {
        this.funcionario = funcionario;
    }

    

    public ArrayList<ClienteObjeto> getClientes() {
        return clientes;
    }

    /**
     * Keeps the given list itself rather than a copy, so later addCliente calls append to the
     * caller's list. Passing null makes addCliente throw NullPointerException.
     */
    public void setClientes(ArrayList<ClienteObjeto> clientes) {
        this.clientes = clientes;
    }

    /**
     * Appends to whichever list is currently held, either the initial empty one or one passed to
     * setDuplicatasCompensadasObjeto.
     */
    public void addDuplicatasCompensadasObjeto(DuplicatasCompensadasObjeto duplicatasCompensadasObjeto) {
        this.duplicatasCompensadasObjeto.add(duplicatasCompensadasObjeto);
    }

   
    public Emit getEmit() {
        return emit;
    }

    
    public BigDecimal getVencido() {
        return vencido;
    }

    public void setVencido(BigDecimal vencido) {
        this.vencido = vencido;
    }

    public BigDecimal getaVencer() {
        return aVencer;
    }

    public void setaVencer(BigDecimal aVencer) {
        this.aVencer = aVencer;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    

    /**
     * Pairs with getEmit. No setter named setEmit exists.
     */
    public void setEmitente(Emit emit) {
        this.emit = emit;
    }

    public void addCliente(ClienteObjeto cliente) {
        this.clientes.add(cliente);
    }

    public String getDataPagamento01() {
        return dataPagamento01;
    }

    public void setDataPagamento01(String dataPagamento01) {
        this.dataPagamento01 = dataPagamento01;
    }

    public String getDataPagamento02() {
        return dataPagamento02;
    }

    public void setDataPagamento02(String dataPagamento02) {
        this.dataPagamento02 = dataPagamento02;
    }

    public BigDecimal getTotalValorOriginal() {
        return totalValorOriginal;
    }

    public void setTotalValorOriginal(BigDecimal totalValorOriginal) {
        this.totalValorOriginal = totalValorOriginal;
    }

    public BigDecimal getTotalAcrescimo() {
        return totalAcrescimo;
    }

    public void setTotalAcrescimo(BigDecimal totalAcrescimo) {
        this.totalAcrescimo = totalAcrescimo;
    }

    public BigDecimal getTotalDesconto() {
        return totalDesconto;
    }

    public void setTotalDesconto(BigDecimal totalDesconto) {
        this.totalDesconto = totalDesconto;
    }

    public BigDecimal getTotalValorLiquido() {
        return totalValorLiquido;
    }

    public void setTotalValorLiquido(BigDecimal totalValorLiquido) {
        this.totalValorLiquido = totalValorLiquido;
    }

    public BigDecimal getTotalDinheiro() {
        return totalDinheiro;
    }

    public void setTotalDinheiro(BigDecimal totalDinheiro) {
        this.totalDinheiro = totalDinheiro;
    }

    public BigDecimal getTotalCartao() {
        return totalCartao;
    }

    public void setTotalCartao(BigDecimal totalCartao) {
        this.totalCartao = totalCartao;
    }

    public BigDecimal getTotalBanco() {
        return totalBanco;
    }

    public void setTotalBanco(BigDecimal totalBanco) {
        this.totalBanco = totalBanco;
    }

    public BigDecimal getTotalEmHaver() {
        return totalEmHaver;
    }

    public void setTotalEmHaver(BigDecimal totalEmHaver) {
        this.totalEmHaver = totalEmHaver;
    }

    /**
     * Returns the live list, so changes made by the caller alter this report's contents.
     */
    public ArrayList<DuplicatasCompensadasObjeto> getDuplicatasCompensadasObjeto() {
        return duplicatasCompensadasObjeto;
    }

    public void setDuplicatasCompensadasObjeto(ArrayList<DuplicatasCompensadasObjeto> duplicatasCompensadasObjeto) {
        this.duplicatasCompensadasObjeto = duplicatasCompensadasObjeto;
    }

    public ArrayList<ClienteEmDebito> getListClientes() {
        return listClientes;
    }

    public void setListClientes(ArrayList<ClienteEmDebito> listClientes) {
        this.listClientes = listClientes;
    }
    
    

}
