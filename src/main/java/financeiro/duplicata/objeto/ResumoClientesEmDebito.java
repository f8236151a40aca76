/*
 * Summarises clients in debt for a report. It holds an Emit object, a list of ClienteEmDebito, a
 * filter text, and counts and totals kept as ready-made strings. The strings are set independently
 * of the list, so nothing here keeps clientesEmDia, clientesComPendencia or totalClientes in line
 * with the entries added through addCliente.
 */
package financeiro.duplicata.objeto;

import impressao.compxml.Emit;

import java.util.ArrayList;

public class ResumoClientesEmDebito {

    /**
     * Field initializers run before this body whatever their textual order, so clientes is already
     * an empty list here and emitente is non-null after construction.
     */
    public ResumoClientesEmDebito() {
        this.emitente = new Emit();
    }
    
    private Emit emitente;
    private ArrayList<ClienteEmDebito> clientes  = new ArrayList<>();
    private String filtro;
    private String clientesEmDia;
    private String clientesComPendencia;
    /**
     * Counts and money totals are Strings, so they arrive already formatted and this class does no
     * arithmetic on them.
     */
    private String totalClientes;
    private String totalDuplicataAVencer;
    private String totalDuplicataVencida;
    private String totalEmDebito;

    public Emit getEmitente() {
        return emitente;
    }

    public void setEmitente(Emit emitente) {
        this.emitente = emitente;
    }

    public ArrayList<ClienteEmDebito> getClientes() {
        return clientes;
    }

    /**
     * Stores the given list itself, so addCliente then appends to the caller's list, and a null
     * here makes addCliente throw NullPointerException.
     */
    public void setClientes(ArrayList<ClienteEmDebito> clientes) {
        this.clientes = clientes;
    }

    public String getFiltro() {
        return filtro;
    }

    public void setFiltro(String filtro) {
        this.filtro = filtro;
    }

    public String getClientesEmDia() {
        return clientesEmDia;
    }

    public void setClientesEmDia(String clientesEmDia) {
        this.clientesEmDia = clientesEmDia;
    }

    public String getClientesComPendencia() {
        return clientesComPendencia;
    }

    public void setClientesComPendencia(String clientesComPendencia) {
        this.clientesComPendencia = clientesComPendencia;
    }

    public String getTotalClientes() {
        return totalClientes;
    }

    public void setTotalClientes(String totalClientes) {
        this.totalClientes = totalClientes;
    }

    public String getTotalDuplicataAVencer() {
        return totalDuplicataAVencer;
    }

    public void setTotalDuplicataAVencer(String totalDuplicataAVencer) {
        this.totalDuplicataAVencer = totalDuplicataAVencer;
    }

    public String getTotalDuplicataVencida() {
        return totalDuplicataVencida;
    }

    public void setTotalDuplicataVencida(String totalDuplicataVencida) {
        this.totalDuplicataVencida = totalDuplicataVencida;
    }

    public String getTotalEmDebito() {
        return totalEmDebito;
    }

    public void setTotalEmDebito(String totalEmDebito) {
        this.totalEmDebito = totalEmDebito;
    }

    public void addCliente(ClienteEmDebito cliente) {
        this.clientes.add(cliente);
    }
    
    
    

}
