/*
 * Turns the static printer parameters into the objects that printing needs. montarEntrada picks
 * one destination digit and one layout digit for a target, then maps each digit to its enum.
 * carregarConfigDoSistema gathers printer names, the logo and the surcharge title into one config.
 * COZINHA and ORCAMENTO read their own parameters, while every other listed target reads fixed
 * positions of the shared parametro2 string. Bad or missing digits raise IllegalArgumentException
 * instead of falling back to a default, so a bad setting stops the print before any report is
 * built.
 */
package impressao.config;

import core.permissao.ParametrosImpressora;
import core.permissao.Permissao;

import impressao.model.AlvoImpressao;
import impressao.model.DestinoImpressao;
import impressao.model.FormatoFolha;
import impressao.model.ImpressaoConfig;
import impressao.model.ImpressaoEntrada;
import impressao.model.ParametroImpressao;

import java.awt.Image;
import java.util.Objects;

/**
 * Converte suas permissões/parâmetros atuais em:
 * - ImpressaoConfig
 * - ImpressaoEntrada (por alvo)
 */
public class ImpressaoConfigProvider {

    /**
     * Monta a entrada de impressão a partir do xml e do alvo do parâmetro,
     * com destino e formato lidos dos parâmetros da impressora.
     */
    public ImpressaoEntrada montarEntrada(ParametroImpressao p) {
        // xml vem de p
        String xml = p.getXml();

        // alvo vem de p
        AlvoImpressao alvo = Objects.requireNonNull(p.getAlvoImpressao(), "AlvoImpressao nulo");

        // opLay resolvido a partir dos parâmetros do sistema
        String[] opLay = resolverOpLay(alvo);
        // Only the first character of each string is used later, so for COZINHA or ORCAMENTO a
        // destination of "12" is read as '1' and the extra characters are ignored.
        String op = opLay[0];
        String lay = opLay[1];

        // This check must run before charAt(0), which would fail on null or empty strings. The
        // parametro2 cases always return one-character strings, so they always pass.
        if (op == null || op.isEmpty() || lay == null || lay.isEmpty()) {
            throw new IllegalArgumentException("Parâmetros de impressão inválidos para " + alvo);
        }

        // Example: op "2" and lay "1" give PDF output on CUPOM_80.
        DestinoImpressao destino = mapDestino(op.charAt(0));
        FormatoFolha formato = mapFormato(lay.charAt(0));

        return new ImpressaoEntrada(xml, alvo, formato, destino);
    }

    /**
     * Retorna string[]{destino, formato} conforme os parâmetros da impressora
     * para o alvo.
     */
    private String[] resolverOpLay(AlvoImpressao alvo) {
        // montarEntrada has already rejected a null alvo. Any enum value not listed here falls
        // through to default and throws.
        switch (alvo) {
            case COZINHA: {
                return new String[] { ParametrosImpressora.getOPCozinha(), ParametrosImpressora.getLayoutCozinha() };
            }

            case ORCAMENTO: {
                return new String[] { ParametrosImpressora.getOPOrcamento(), ParametrosImpressora.getLayoutOrcamento() };
            }

            // PEDIDO, ESTORNO_PRODUTO, SANGRIA, FECHAMENTO_CAIXA and DUPLICATA_COMPROVANTE all
            // read positions 0 and 1. With parametro2 "1203", they get destination '1'
            // (DIALOGO_SISTEMA) and layout '2' (A4).
            case PEDIDO: {
                String p2 = ParametrosImpressora.getParametro2();
                validarParametro2(p2);
                return new String[] { String.valueOf(p2.charAt(0)), String.valueOf(p2.charAt(1)) };
            }

            case ESTORNO_PRODUTO:
            case SANGRIA:
            case FECHAMENTO_CAIXA: {
                String p2 = ParametrosImpressora.getParametro2();
                validarParametro2(p2);
                return new String[] { String.valueOf(p2.charAt(0)), String.valueOf(p2.charAt(1)) };
            }

            case DUPLICATA_COMPROVANTE: {
                String p2 = ParametrosImpressora.getParametro2();
                validarParametro2(p2);
                return new String[] { String.valueOf(p2.charAt(0)), String.valueOf(p2.charAt(1)) };
            }

            // Needs at least 11 characters and reads positions 9 and 10. With "00000000012" that
            // gives destination '1' and layout '2'.
            case DUPLICATA_RENEGOCIADA: {
                String p2 = ParametrosImpressora.getParametro2();
                validarParametro2(p2, 11);
                return new String[] { String.valueOf(p2.charAt(9)), String.valueOf(p2.charAt(10)) };
            }

            // Reads positions 4 and 5. The layout digit is remapped by resolverLayoutOrdemServico
            // before mapFormato sees it.
            case ORDEM_SERVICO: {
                String p2 = ParametrosImpressora.getParametro2();
                validarParametro2(p2, 6);
                return new String[] { String.valueOf(p2.charAt(4)), resolverLayoutOrdemServico(p2.charAt(5)) };
            }

            // Reads positions 2 and 3, so the first four characters hold two destination/layout
            // pairs: 0-1 and 2-3.
            case CUPOM_FISCAL: {
                String p2 = ParametrosImpressora.getParametro2();
                validarParametro2(p2);
                return new String[] { String.valueOf(p2.charAt(2)), String.valueOf(p2.charAt(3)) };
            }

            default:
                throw new IllegalArgumentException("Alvo inválido: " + alvo);
        }
    }

    /**
     * Demands four characters even for targets that read only positions 0 and 1, so a
     * two-character parametro2 is rejected for them too.
     */
    private void validarParametro2(String p) {
        if (p == null || p.length() < 4) {
            throw new IllegalArgumentException("Parametro2 inválido: '" + p + "'. Esperado 4+ chars.");
        }
    }

    /**
     * Used where the read positions go past 3: 6 for ORDEM_SERVICO and 11 for
     * DUPLICATA_RENEGOCIADA. A shorter string raises IllegalArgumentException here instead of
     * failing inside charAt.
     */
    private void validarParametro2(String p, int tamanhoMinimo) {
        if (p == null || p.length() < tamanhoMinimo) {
            throw new IllegalArgumentException("Parametro2 invalido: '" + p + "'. Esperado " + tamanhoMinimo + "+ chars.");
        }
    }

    /**
     * '1' and '2' both become "3" (CUPOM_71 in mapFormato), '3' becomes "2" (A4), and '0' stays as
     * it is. Any other character passes through unchanged and is then rejected by mapFormato.
     */
    private String resolverLayoutOrdemServico(char layout) {
        switch (layout) {
            case '0':
                return "0";
            case '1':
            case '2':
                return "3";
            case '3':
                return "2";
            default:
                return String.valueOf(layout);
        }
    }

    private FormatoFolha mapFormato(char c) {
        // 0-57mm,1-80mm,2-A4,3-71mm
        switch (c) {
            case '0': return FormatoFolha.CUPOM_57;
            case '1': return FormatoFolha.CUPOM_80;
            case '2': return FormatoFolha.A4;
            case '3': return FormatoFolha.CUPOM_71;
            default: throw new IllegalArgumentException("formato inválido: '" + c + "'");
        }
    }

    /**
     * The same mapping serves every target. Unlike the layout, the destination is never remapped
     * per target.
     */
    private DestinoImpressao mapDestino(char c) {
        switch (c) {
            case '0': return DestinoImpressao.DIRETA;
            case '1': return DestinoImpressao.DIALOGO_SISTEMA;
            case '2': return DestinoImpressao.PDF;
            case '3': return DestinoImpressao.NAO_IMPRIMIR;
            default: throw new IllegalArgumentException("destino inválido: '" + c + "'");
        }
    }

    /**
     * Config geral: lê impressoras, logo e título do acréscimo dos campos
     * estáticos do sistema.
     */
    public ImpressaoConfig carregarConfigDoSistema() {
        boolean usarGeneric = ParametrosImpressora.isHabilitadaGeneric();

        String impNF = ParametrosImpressora.getCupomNaoFiscal();
        String impF  = ParametrosImpressora.getCNFCe();
        String impOrc = ParametrosImpressora.getcOrcamento();
        String impDuplicatasCarne = ParametrosImpressora.getDuplicatasCarne();
        String impOrdemServico = ParametrosImpressora.getOrdemServico();
        String impCozinha = ParametrosImpressora.getCozinha();
        String titulo = Permissao.getTituloAcrescimo();

        // The logo image is fetched only when the logo flag is set; otherwise the config carries
        // null.
        Image logo = ParametrosImpressora.isLogo() ? ParametrosImpressora.getImagemlogo() : null;

        // The arguments are positional and several Strings sit next to each other, so swapping two
        // printer names would still compile. Their order must match the ImpressaoConfig
        // constructor.
        return new ImpressaoConfig(
                usarGeneric,
                impNF,
                impF,
                titulo,
                logo,
            impOrc,
            impDuplicatasCarne,
            impOrdemServico,
            impCozinha);
    }
}
