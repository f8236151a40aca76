/*
 * Holds the saved settings that the service reads and the controller displays. It has three
 * numbered blocks (300, 301, 302), each with two integers and an observation text, and two output
 * blocks (310, 311), each with a destination path and a format index. Unset ints read as 0 and
 * unset Strings as null.
 */
package operacional.carregarBalanca.model;

public class CargaBalancaConfig {

    /**
     * The controller shows each int through String.valueOf and passes the obs Strings straight to
     * setText.
     */
    private int versao300;
    private int info300;
    private String obs300;
    private int versao301;
    private int info301;
    private String obs301;
    private int versao302;
    private int info302;
    private String obs302;
    /**
     * Format index for destination A: carregar recognises 0, 1 and 2, and any other value leaves
     * its radios unselected.
     */
    private int versao310;
    private String destino310;
    /**
     * Format index for destination B, recognised from 0 to 3; 0 matches b3, which produces no
     * file.
     */
    private int versao311;
    private String destino311;

    public int getVersao300() {
        return versao300;
    }

    public void setVersao300(int versao300) {
        this.versao300 = versao300;
    }

    public int getInfo300() {
        return info300;
    }

    public void setInfo300(int info300) {
        this.info300 = info300;
    }

    public String getObs300() {
        return obs300;
    }

    public void setObs300(String obs300) {
        this.obs300 = obs300;
    }

    public int getVersao301() {
        return versao301;
    }

    public void setVersao301(int versao301) {
        this.versao301 = versao301;
    }

    public int getInfo301() {
        return info301;
    }

    public void setInfo301(int info301) {
        this.info301 = info301;
    }

    public String getObs301() {
        return obs301;
    }

    public void setObs301(String obs301) {
        this.obs301 = obs301;
    }

    public int getVersao302() {
        return versao302;
    }

    public void setVersao302(int versao302) {
        this.versao302 = versao302;
    }

    public int getInfo302() {
        return info302;
    }

    public void setInfo302(int info302) {
        this.info302 = info302;
    }

    public String getObs302() {
        return obs302;
    }

    public void setObs302(String obs302) {
        this.obs302 = obs302;
    }

    public int getVersao310() {
        return versao310;
    }

    public void setVersao310(int versao310) {
        this.versao310 = versao310;
    }

    public String getDestino310() {
        return destino310;
    }

    public void setDestino310(String destino310) {
        this.destino310 = destino310;
    }

    public int getVersao311() {
        return versao311;
    }

    public void setVersao311(int versao311) {
        this.versao311 = versao311;
    }

    public String getDestino311() {
        return destino311;
    }

    public void setDestino311(String destino311) {
        this.destino311 = destino311;
    }
}
