package impressao.service;

import impressao.model.ImpressaoConfig;
import impressao.model.ImpressaoEntrada;

import java.nio.file.Path;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Serviço de impressão.
 */
public interface ImpressaoService {

    /**
     * Monta o JasperPrint a partir da entrada usando a configuração informada.
     */
    JasperPrint montarRelatorio(ImpressaoEntrada entrada, ImpressaoConfig config);

    /**
     * Envia o documento para o destino da entrada.
     */
    void imprimir(JasperPrint relatorio, ImpressaoEntrada entrada, ImpressaoConfig config);

    /**
     * Salva o relatório em PDF no arquivo informado.
     */
    void salvarPdf(JasperPrint relatorio, Path arquivo);
}
