/*
 * Holds one installment as plain strings: its number, its amount, the amount in words, its due
 * date, a note and a parcela label. No field is checked or derived from another, so valor and
 * valorExtenso can disagree. equals is not overridden, so lists compare Dup objects by reference.
 */
package impressao.compxml;

public class Dup {
    private String NDuplicata;
    private String valor;
    private String valorExtenso;
    private String DataVencimento;
    private String obs;
    private String parcela;

    public String getValorExtenso() {
        return valorExtenso;
    }

    public void setValorExtenso(String valorExtenso) {
        this.valorExtenso = valorExtenso;
    }
    
    
    public String getNDuplicata() {
        return NDuplicata;
    }

    public void setNDuplicata(String NDuplicata) {
        this.NDuplicata = NDuplicata;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getDataVencimento() {
        return DataVencimento;
    }

    public void setDataVencimento(String DataVencimento) {
        this.DataVencimento = DataVencimento;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public String getParcela() {
        return parcela;
    }

    public void setParcela(String parcela) {
        this.parcela = parcela;
    }
    
    
}
