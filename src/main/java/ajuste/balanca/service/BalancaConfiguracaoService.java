/*
 * Supplies the fixed choice lists for the scale settings and builds the two settings objects from
 * chosen values. Each list comes from List.of, so callers get an unmodifiable list and cannot add
 * or remove choices. Nothing here checks that a chosen value or index belongs to its list.
 */
package ajuste.balanca.service;

import ajuste.balanca.model.BalancaObj;
import ajuste.balanca.model.BalancaSerialConfig;

import java.util.List;

public class BalancaConfiguracaoService {

    public List<String> opcoesTerminaCodigoProduto() {
        return List.of("4", "5", "6", "7");
    }

    public List<String> opcoesIniciaPesoOuValor() {
        return List.of("6", "7", "8");
    }

    public List<String> opcoesTerminaPesoOuValor() {
        return List.of("10", "11", "12");
    }

    public List<String> opcoesTipoConteudo() {
        return List.of("Peso", "Valor");
    }

    public List<String> opcoesCasasDecimais() {
        return List.of("2", "3");
    }

    public List<String> opcoesPorta() {
        return List.of("COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "COM10", "COM11", "COM12");
    }

    public List<String> opcoesVelocidade() {
        return List.of("2400", "4800", "9600", "14400", "19200", "38400", "56000", "57600");
    }

    public List<String> opcoesBits() {
        return List.of("5", "6", "7", "8");
    }

    public List<String> opcoesParidade() {
        // Five parity names in fixed order; criarConfiguracaoSerial takes a parity index rather
        // than the name.
        return List.of("none", "odd", "even", "mark", "space");
    }

    public List<String> opcoesModeloBalanca() {
        // Position matters: "Nenhum" sits at index 0, the model index
        // BalancaSerialConfig.isHabilitada treats as disabled, matching the Modelo value "0" that
        // ACBrBalanca reads as disabled.
        return List.of("Nenhum", "Filizola", "Toledo", "Toledo2090", "Toledo2180", "Urano", "LucasTec", "Magna", "Digitron", "Magellan", "UranoPOP", "Lider", "Rinnert", "Muller", "Saturno", "AFTS", "Generica", "Libratek", "Micheletti", "lAlfa", "Toledo9091_8530_8540", "WeightechWT1000", "MarelCG62XL", "WeightechWT3000_ABS", "Toledo2090N", "ToledoBCS21", "Precision", "Digitron_UL", "LibratekWT3000IR", "ToledoTi420", "WeightechWT27R_ETH", "Capital", "Marte", "LenkeLK2500", "WeighTRUTest");
    }

    public BalancaObj criarBalancaObj(String iniciaCod1,
                                      String terminaCod1,
                                      String iniciaCod2,
                                      String terminaCod2,
                                      int opcaoIndex,
                                      String casasDecimais,
                                      String txPrefixo) {
        BalancaObj balanca = new BalancaObj();
        balanca.setIniciaCod1(iniciaCod1);
        balanca.setTerminaCod1(terminaCod1);
        balanca.setIniciaCod2(iniciaCod2);
        balanca.setTerminaCod2(terminaCod2);
        // The index is stored as decimal text, e.g. 1 becomes "1"; tamanho is left unset.
        balanca.setOpcao(String.valueOf(opcaoIndex));
        balanca.setCasasDecimais(casasDecimais);
        // The prefix argument ends up in the txVer field.
        balanca.setTxVer(txPrefixo);
        return balanca;
    }

    public BalancaSerialConfig criarConfiguracaoSerial(String porta,
                                                       int modeloIndex,
                                                       String baud,
                                                       String dataBits,
                                                       int parityIndex) {
        return new BalancaSerialConfig(porta, modeloIndex, baud, dataBits, parityIndex);
    }
}
