/*
 * Plain data holder for one vehicle row. It carries the vehicle's own data, a driver, and the
 * owning client's id, name and document, so a list can show the client without another lookup. It
 * has no logic.
 */
package cadastro.veiculo.model;

/**
 * Veículo cadastrado (tbl_veiculo), com o nome e o documento do cliente a que pertence.
 */
public class Veiculo {
    /**
     * A primitive int, so a vehicle not yet saved reads as 0.
     */
    private int idVeiculo;
    private String placa;
    private String marca;
    private String modelo;
    /**
     * Year and mileage are Strings, so nothing here checks that they are numeric or within a
     * range.
     */
    private String ano;
    private String cor;
    private String frota;
    private String chassi;
    private String km;
    /**
     * The driver and the driver's CPF are kept separately from the client and the client's CPF,
     * and may differ from them.
     */
    private String motorista;
    private String cpfMotorista;
    /**
     * idCliente is the link to the client. cliente and cpfCliente are copies of that client's data
     * and are not kept in step with it by this class.
     */
    private int idCliente;
    private String cliente;
    private String cpfCliente;
    /**
     * The creation and update moments are plain Strings, with no format enforced.
     */
    private String cadastro;
    private String atualizacao;

    public int getIdVeiculo() {
        return idVeiculo;
    }

    public void setIdVeiculo(int idVeiculo) {
        this.idVeiculo = idVeiculo;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getAno() {
        return ano;
    }

    public void setAno(String ano) {
        this.ano = ano;
    }

    public String getCor() {
        return cor;
    }

    public void setCor(String cor) {
        this.cor = cor;
    }

    public String getFrota() {
        return frota;
    }

    public void setFrota(String frota) {
        this.frota = frota;
    }

    public String getChassi() {
        return chassi;
    }

    public void setChassi(String chassi) {
        this.chassi = chassi;
    }

    public String getKm() {
        return km;
    }

    public void setKm(String km) {
        this.km = km;
    }

    public String getMotorista() {
        return motorista;
    }

    public void setMotorista(String motorista) {
        this.motorista = motorista;
    }

    public String getCpfMotorista() {
        return cpfMotorista;
    }

    public void setCpfMotorista(String cpfMotorista) {
        this.cpfMotorista = cpfMotorista;
    }

    public int getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getCpfCliente() {
        return cpfCliente;
    }

    public void setCpfCliente(String cpfCliente) {
        this.cpfCliente = cpfCliente;
    }

    public String getCadastro() {
        return cadastro;
    }

    public void setCadastro(String cadastro) {
        this.cadastro = cadastro;
    }

    public String getAtualizacao() {
        return atualizacao;
    }

    public void setAtualizacao(String atualizacao) {
        this.atualizacao = atualizacao;
    }
}
