/*
 * Holds one vehicle's data as an Integer id plus nullable String fields. Every String getter turns
 * a null field into an empty string, so callers can join values and test lengths without null
 * checks. InformacaoVeiculo builds a text summary from those getters, while clone copies the raw
 * fields into a new instance.
 */
package core.carrinho.model;

public class Veiculo implements Cloneable{
    private Integer idVeiculo;
    private String KM;
    private String placa;
    private String chassi;
    private String motorista;
    private String cor;
    private String marca;
    private String modelo;
    private String ano;
    private String cpf;
    private String frota;

    public Integer getIdVeiculo() {
        return idVeiculo;
    }

    public void setIdVeiculo(Integer idVeiculo) {
        this.idVeiculo = idVeiculo;
    }

    /**
     * The field itself stays null and only the returned value becomes an empty string; the other
     * String getters below follow the same rule.
     */
    public String getKM() {
        if(KM == null)
            return "";
        return KM;
    }

    public void setKM(String KM) {
        this.KM = KM;
    }

    public String getPlaca() {
        if (placa == null)
            return "";
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getChassi() {
        if (chassi == null)
            return "";
        return chassi;
    }

    public void setChassi(String chassi) {
        this.chassi = chassi;
    }

    public String getMotorista() {
        if (motorista == null)
            return "";
        return motorista;
    }

    public void setMotorista(String motorista) {
        this.motorista = motorista;
    }

    public String getCor() {
        if (cor == null)
            return "";
        return cor;
    }

    public void setCor(String cor) {
        this.cor = cor;
    }

    public String getMarca() {
        if (marca == null)
            return "";
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getModelo() {
        if (modelo == null)
            return "";
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getAno() {
        if (ano == null)
            return "";
        return ano;
    }

    public void setAno(String ano) {
        this.ano = ano;
    }
    
    public String getCpf() {
        if (cpf == null)
            return "";
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getFrota() {
        if (frota == null)
            return "";
        return frota;
    }

    public void setFrota(String frota) {
        this.frota = frota;
    }

    /**
     * Returns an empty string when placa, KM and chassi are all empty. Otherwise it builds a first
     * line of labelled non-empty values in the order placa, chassi, KM, and it may add a driver
     * line.
     */
    public String InformacaoVeiculo(){
        String infor = this.getPlaca() + this.getKM() + this.getChassi();
        if(infor.length() < 1)
            return "";
        
        infor = "";
        if (this.getPlaca().length() > 0)
            infor += "PLACA: " + this.getPlaca() + " ";
        if (this.getChassi().length() > 0)
            infor += "CHASSI: " + this.getChassi() + " ";
        if (this.getKM().length() > 0)
            infor += "KM: " + this.getKM() + " ";
        // Trimming drops the space left after the last label before the newline; placa ABC1234 and
        // KM 500 with no chassi give "PLACA: ABC1234 KM: 500" and then a newline.
        infor = infor.trim() + "\n";
        
        // The driver line needs motorista and cpf to total more than two characters. A two-letter
        // motorista with an empty cpf is left out, while a three-letter one still prints an empty
        // CPF label.
        if ((this.getMotorista() + this.getCpf()).length() > 2)
            infor += "MOTORISTA: " + this.getMotorista() + " CPF: " + this.getCpf() + "\n";
        
        return infor;
    }

    @Override
    public Veiculo clone(){
        // Builds the copy through the constructor instead of super.clone, so no
        // CloneNotSupportedException can arise. It reads the fields directly, so nulls stay null
        // instead of turning into empty strings.
        Veiculo copia = new Veiculo();
        copia.setIdVeiculo(this.idVeiculo);
        copia.setKM(this.KM);
        copia.setPlaca(this.placa);
        copia.setChassi(this.chassi);
        copia.setMotorista(this.motorista);
        copia.setCor(this.cor);
        copia.setMarca(this.marca);
        copia.setModelo(this.modelo);
        copia.setAno(this.ano);
        copia.setCpf(this.cpf);
        copia.setFrota(this.frota);
        return copia;
    }
}
