/*
 * Runs one throwaway fill of the CupomNaoFiscal template against a fixed sample receipt, so that
 * Jasper is loaded before a real print needs it. PreparacaoJasper.aquecer receives the task and
 * reports whether it ran. The task is wrapped in DiagnosticoInicializacao.executar under a fixed
 * label. Runtime failures are logged, not thrown to the caller.
 */
package impressao.service;

import conexao.diagnostico.DiagnosticoInicializacao;

import core.impressao.PreparacaoJasper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

public final class AquecimentoJasperService {

    private AquecimentoJasperService() {
    }

    public static void executar() {
        try {
            boolean executou = PreparacaoJasper.aquecer(() -> DiagnosticoInicializacao.executar(
                    "agendador.jasper.aquecimento",
                    AquecimentoJasperService::preparar));
            // False from aquecer means the task was skipped; the log text ties this to Jasper
            // having been used already.
            if (!executou) {
                System.out.println("[Agendador][Jasper] Aquecimento dispensado: Jasper ja utilizado.");
            }
        } catch (RuntimeException ex) {
            // Catches the IllegalStateException from preparar, if it gets this far, and any other
            // runtime failure.
            System.err.println("[Agendador][Jasper] Falha no aquecimento; impressao real preservada.");
        }
    }

    static void preparar() {
        String xml = "<CFe>"
                + "<infCFe><emit><CNPJ>99999999999999</CNPJ><IE></IE><xFat></xFat><xNome></xNome>"
                + "<xLgr></xLgr><nro></nro><xBairro></xBairro><xMun></xMun></emit>"
                + "<dest><CPF></CPF><xNome></xNome></dest>"
                + "<det nItem=\"1\"><prod><cProd>0000000000001</cProd><xProd>TESTE</xProd>"
                + "<uCom>UN</uCom><qCom>1</qCom><vUnCom>100.00</vUnCom><vDesc></vDesc>"
                + "<vOutro></vOutro><vTotal>100.00</vTotal><vLiquido>100.00</vLiquido></prod></det>"
                + "<total /><pgto><MP><cMP>01</cMP><vMP>100.00</vMP></MP><vTroco>0.00</vTroco>"
                + "<vTotal>100.00</vTotal></pgto><pedido>21</pedido>"
                + "<datahora>15/09/2017 09:55:52</datahora><caixa>001</caixa>"
                + "<funcionario>ADMINISTRADOR</funcionario></infCFe></CFe>";
        // Both streams are closed by try-with-resources, and requireNonNull turns a missing
        // template into an exception caught below.
        try (InputStream data = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
             InputStream modelo = Objects.requireNonNull(
                     AquecimentoJasperService.class.getResourceAsStream("/ireport/CupomNaoFiscal.jasper"))) {
            // The filled report is discarded; only the work of loading and filling matters here.
            JasperFillManager.fillReport(modelo, new HashMap<>(), new JRXmlDataSource(data));
        } catch (Exception ex) {
            // Every failure, checked or not, leaves preparar as an unchecked IllegalStateException
            // that keeps the original as its cause.
            throw new IllegalStateException("Nao foi possivel aquecer Jasper", ex);
        }
    }
}
