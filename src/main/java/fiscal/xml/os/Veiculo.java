/*
 * Holds the vehicle data of a service order (plate, make, model, colour, chassi, fleet, mileage,
 * motorista and cpf), each stored as a string through its own setter with no validation.
 */
package fiscal.xml.os;

/**
 * Veiculo atendido na ordem de servico.
 */
public class Veiculo {

    private String placa;
    private String marca;
    private String modelo;
    private String cor;
    private String chassi;
    private String frota;
    /**
     * Mileage is text here, so it is neither checked as a number nor compared numerically.
     */
    private String km;
    private String motorista;
    private String cpf;

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public void setCor(String cor) {
        this.cor = cor;
    }

    public void setChassi(String chassi) {
        this.chassi = chassi;
    }

    public void setFrota(String frota) {
        this.frota = frota;
    }

    public void setKm(String km) {
        this.km = km;
    }

    public void setMotorista(String motorista) {
        this.motorista = motorista;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }
}
