/*
 * Holds the data of one receipt: an emitter created up front, one optional recipient and total,
 * growing lists of installments and products, and free-text strings for date, staff, till, amounts
 * and notes. Every amount is a String kept exactly as given. Nothing here parses, formats or
 * checks that the total, discount, surcharge, net and entry values agree with one another.
 */
package impressao.compxml;

import java.util.ArrayList;

public class Comprovante {
   private Emit emit;
    private Dest dest;
    private Total total;
    
    /**
     * Both lists are final and start empty, so the add methods never meet null. They keep
     * insertion order and accept duplicates and null elements.
     */
    private final ArrayList<Dup> dup = new ArrayList<>();
    private final ArrayList<Prod> prod = new ArrayList<>();
    
    
    private String datahora;
    private String funcionario;
    private String caixa;
    private String numeroDuplicataRec;
    private String valorTotal;
    private String desc;
    private String acres;
    private String valorDesc;
    private String valorLiquido;
    private String valorEntrada;
    private String valorEntradaOBS;
    
    private String observacao;
    
    /**
     * Only the emitter is created here, so getEmit returns an object before setEmit is ever
     * called. dest and total stay null until addDest/setDest or addTotal/setTotal is called.
     */
    public Comprovante(){
        emit = new Emit();
    }

    public String getValorEntradaOBS() {
        return valorEntradaOBS;
    }

    public void setEmit(Emit emit) {
        this.emit = emit;
    }

    public Emit getEmit() {
        return emit;
    }
    
    

    public void setValorEntradaOBS(String valorEntradaOBS) {
        this.valorEntradaOBS = valorEntradaOBS;
    }

    

    public String getValorEntrada() {
        return valorEntrada;
    }

    public void setValorEntrada(String valorEntrada) {
        this.valorEntrada = valorEntrada;
    }

      
    public void addProd(Prod prod){
        this.prod.add(prod);
    }

    public String getAcres() {
        return acres;
    }

    public void setAcres(String acres) {
        this.acres = acres;
    }

    public String getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(String valorTotal) {
        this.valorTotal = valorTotal;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getValorDesc() {
        return valorDesc;
    }

    public void setValorDesc(String valorDesc) {
        this.valorDesc = valorDesc;
    }

    public String getValorLiquido() {
        return valorLiquido;
    }

    public void setValorLiquido(String valorLiquido) {
        this.valorLiquido = valorLiquido;
    }
    
    
    /**
     * Works the same as setTotal: the single total is replaced, not accumulated, so a later call
     * overwrites an earlier one.
     */
    public void addTotal(Total total){
        this.total=total;
    }
    
    /**
     * Works the same as setDest; only one recipient is kept.
     */
    public void addDest(Dest dest){
        this.dest = dest;
    }
    
    public void addDup(Dup dup){
        this.dup.add(dup);
    }
    /**
     * ArrayList.remove drops only the first element equal to the argument. Dup does not override
     * equals, so only that same instance matches, and a separate Dup with identical fields is left
     * in the list. If the argument is absent, nothing changes.
     */
    public void removeDup(Dup dup){
        this.dup.remove(dup);
    }

    public String getDatahora() {
        return datahora;
    }

    public void setDatahora(String datahora) {
        this.datahora = datahora;
    }

    public String getFuncionario() {
        return funcionario;
    }

    public void setFuncionario(String funcionario) {
        this.funcionario = funcionario;
    }

    public String getCaixa() {
        return caixa;
    }

    public void setCaixa(String caixa) {
        this.caixa = caixa;
    }

    public String getNumeroDuplicataRec() {
        return numeroDuplicataRec;
    }

    public void setNumeroDuplicataRec(String numeroDuplicataRec) {
        this.numeroDuplicataRec = numeroDuplicataRec;
    }

    public Dest getDest() {
        return dest;
    }

    public void setDest(Dest dest) {
        this.dest = dest;
    }

    public Total getTotal() {
        return total;
    }

    public void setTotal(Total total) {
        this.total = total;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }
    
    
}
