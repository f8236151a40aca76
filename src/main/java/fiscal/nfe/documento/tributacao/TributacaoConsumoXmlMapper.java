/*
 * Converts the document's consumption taxation model into the NF-e schema's JAXB objects: the
 * selective tax (IS) and IBS/CBS, in either its regular or its monophasic form. Per item,
 * adicionar appends IS and/or IBSCBS elements to the item's Imposto content list. At document
 * level, adicionarTotais first runs totalizar over all items into a TotaisRtc accumulator, and
 * only then builds ISTot and IBSCBSTot from its flags and sums. Every number leaves through valor,
 * aliquota or quantidade, which round half-up to a fixed scale and render plain decimal text.
 */
package fiscal.nfe.documento.tributacao;

import fiscal.schema.nfe.rtc.v100.ObjectFactory;
import fiscal.schema.nfe.rtc.v100.TCIBSNFe;
import fiscal.schema.nfe.rtc.v100.TIBSCBSMonoTot;
import fiscal.schema.nfe.rtc.v100.TIS;
import fiscal.schema.nfe.rtc.v100.TISTot;
import fiscal.schema.nfe.rtc.v100.TMonofasia;
import fiscal.schema.nfe.rtc.v100.TNFe;
import fiscal.schema.nfe.rtc.v100.TRed;
import fiscal.schema.nfe.rtc.v100.TTribNFe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Mapeia a tributacao de consumo do modelo publico documental para os blocos XML
 * existentes em GIBS, GCBS, IS, totais e monofasia.
 */
public final class TributacaoConsumoXmlMapper {

    /**
     * The factory wraps the IS and IBSCBS groups into the JAXB elements that the Imposto content
     * list holds. One shared instance serves every call.
     */
    private static final ObjectFactory FACTORY = new ObjectFactory();

    /**
     * Construtor privado para utilitario puramente estatico.
     */
    private TributacaoConsumoXmlMapper() {
    }

    /**
     * Acrescenta ao imposto elegivel os grupos normalizados IS e/ou IBS/CBS.
     *
     * @param imposto destino JAXB do item elegivel.
     * @param tributacao tributacao de consumo documental.
     */
    public static void adicionar(TNFe.InfNFe.Det.Imposto imposto, TributacaoConsumo tributacao) {
        // A null taxation means the item carries no consumption group, so the Imposto content is
        // left untouched.
        if (tributacao == null) {
            return;
        }
        // IS is appended before IBSCBS, and the content list serializes in list order, so swapping
        // these blocks changes the element order in the XML.
        if (tributacao.impostoSeletivo() != null) {
            imposto.getContent().add(
                    FACTORY.createTNFeInfNFeDetImpostoIS(mapearImpostoSeletivo(tributacao.impostoSeletivo()))
            );
        }
        if (tributacao.ibsCbs() != null) {
            imposto.getContent().add(
                    FACTORY.createTNFeInfNFeDetImpostoIBSCBS(mapearIbsCbs(tributacao.ibsCbs()))
            );
        }
    }

    /**
     * Totaliza os itens tributados em ISTot e IBSCBSTot, com valores zerados para as
     * parcelas de diferimento, devolucao e credito presumido.
     *
     * @param total destino JAXB do total da NF-e.
     * @param tributacoes tributacoes dos itens na ordem documental.
     */
    public static void adicionarTotais(TNFe.InfNFe.Total total, List<TributacaoConsumo> tributacoes) {
        // Totals are computed before anything is written, because the flags they set decide which
        // total groups exist at all.
        TotaisRtc valores = totalizar(tributacoes);
        // An empty list, or one holding only nulls or taxations without any group, leaves the
        // total object unchanged.
        if (!valores.possuiTributacao()) {
            return;
        }
        // ISTot is emitted whenever any item had an IS group, even if every IS value was null; in
        // that case it reads "0.00".
        if (valores.possuiIs()) {
            TISTot isTot = new TISTot();
            isTot.setVIS(valor(valores.valorIs()));
            total.setISTot(isTot);
        }
        if (valores.possuiIbsCbs()) {
            total.setIBSCBSTot(mapearTotaisIbsCbs(valores));
        }
    }

    /**
     * Mapeia o conjunto IBS/CBS regular ou monofasico para JAXB.
     *
     * @param origem modelo documental do conjunto IBS/CBS.
     */
    static TTribNFe mapearIbsCbs(TributacaoConsumo.IbsCbs origem) {
        // CST and classification are copied for every IBS/CBS. An origin that is neither regular
        // nor monophasic yields a group with only these two fields.
        TTribNFe destino = new TTribNFe();
        destino.setCST(origem.cst());
        destino.setCClassTrib(origem.classificacaoTributaria());
        if (origem instanceof TributacaoConsumo.IbsCbsRegular regular) {
            destino.setGIBSCBS(mapearRegular(regular));
        } else if (origem instanceof TributacaoConsumo.IbsCbsMonofasico monofasico) {
            destino.setGIBSCBSMono(mapearMonofasico(monofasico));
        }
        return destino;
    }

    /**
     * Mapeia o grupo regular GIBSCBS.
     */
    private static TCIBSNFe mapearRegular(TributacaoConsumo.IbsCbsRegular origem) {
        TCIBSNFe destino = new TCIBSNFe();
        // The base, both IBS shares, the IBS total and CBS all come straight from the model. vIBS
        // uses origem.valorIbs() and is not recomputed from the UF and municipal values.
        destino.setVBC(valor(origem.baseCalculo()));

        TCIBSNFe.GIBSUF ibsUf = new TCIBSNFe.GIBSUF();
        ibsUf.setPIBSUF(aliquota(origem.ibsUf().aliquota()));
        // A null from mapearReducao leaves gRed unset, so the reduction element is omitted for
        // this share.
        ibsUf.setGRed(mapearReducao(origem.ibsUf()));
        ibsUf.setVIBSUF(valor(origem.ibsUf().valor()));
        destino.setGIBSUF(ibsUf);

        TCIBSNFe.GIBSMun ibsMunicipio = new TCIBSNFe.GIBSMun();
        ibsMunicipio.setPIBSMun(aliquota(origem.ibsMunicipio().aliquota()));
        ibsMunicipio.setGRed(mapearReducao(origem.ibsMunicipio()));
        ibsMunicipio.setVIBSMun(valor(origem.ibsMunicipio().valor()));
        destino.setGIBSMun(ibsMunicipio);
        destino.setVIBS(valor(origem.valorIbs()));

        TCIBSNFe.GCBS cbs = new TCIBSNFe.GCBS();
        cbs.setPCBS(aliquota(origem.cbs().aliquota()));
        cbs.setGRed(mapearReducao(origem.cbs()));
        cbs.setVCBS(valor(origem.cbs().valor()));
        destino.setGCBS(cbs);
        return destino;
    }

    /**
     * Monta o grupo de reducao somente quando ha percentual de reducao diferente de zero.
     */
    private static TRed mapearReducao(TributacaoConsumo.AliquotaValor origem) {
        // compareTo is used because equals also compares scale: 0.00 and 0 differ under equals,
        // but both count as no reduction here.
        if (origem.percentualReducao() == null
                || origem.percentualReducao().compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        TRed reducao = new TRed();
        reducao.setPRedAliq(aliquota(origem.percentualReducao()));
        // When a reduction is present, the effective rate must also be non-null, because aliquota
        // calls setScale on it.
        reducao.setPAliqEfet(aliquota(origem.aliquotaEfetiva()));
        return reducao;
    }

    /**
     * Mapeia o grupo monofasico com apenas as parcelas efetivamente preenchidas.
     */
    private static TMonofasia mapearMonofasico(TributacaoConsumo.IbsCbsMonofasico origem) {
        // Each of the four sub-groups is optional and set only when its source is non-null, while
        // the two item totals below are always written.
        TMonofasia destino = new TMonofasia();
        if (origem.padrao() != null) {
            TMonofasia.GMonoPadrao grupo = new TMonofasia.GMonoPadrao();
            preencherPadrao(grupo, origem.padrao());
            destino.setGMonoPadrao(grupo);
        }
        if (origem.retencao() != null) {
            TMonofasia.GMonoReten grupo = new TMonofasia.GMonoReten();
            preencherRetencao(grupo, origem.retencao());
            destino.setGMonoReten(grupo);
        }
        if (origem.retidoAnteriormente() != null) {
            TMonofasia.GMonoRet grupo = new TMonofasia.GMonoRet();
            preencherRetido(grupo, origem.retidoAnteriormente());
            destino.setGMonoRet(grupo);
        }
        if (origem.diferimento() != null) {
            TMonofasia.GMonoDif grupo = new TMonofasia.GMonoDif();
            grupo.setPDifIBS(aliquota(origem.diferimento().percentualIbs()));
            grupo.setVIBSMonoDif(valor(origem.diferimento().valorIbs()));
            grupo.setPDifCBS(aliquota(origem.diferimento().percentualCbs()));
            grupo.setVCBSMonoDif(valor(origem.diferimento().valorCbs()));
            destino.setGMonoDif(grupo);
        }
        // These item totals are taken from the model and are not summed from the sub-groups built
        // above.
        destino.setVTotIBSMonoItem(valor(origem.totalIbs()));
        destino.setVTotCBSMonoItem(valor(origem.totalCbs()));
        return destino;
    }

    /**
     * Preenche a parcela monofasica normal.
     */
    private static void preencherPadrao(TMonofasia.GMonoPadrao destino,
            TributacaoConsumo.ParcelaMonofasica origem) {
        // Quantity and ad rem rates use four decimals, while IBS and CBS amounts use two. The
        // retention and retained variants below map the same ParcelaMonofasica fields onto
        // differently named setters.
        destino.setQBCMono(quantidade(origem.quantidade()));
        destino.setAdRemIBS(aliquota(origem.aliquotaAdRemIbs()));
        destino.setAdRemCBS(aliquota(origem.aliquotaAdRemCbs()));
        destino.setVIBSMono(valor(origem.valorIbs()));
        destino.setVCBSMono(valor(origem.valorCbs()));
    }

    /**
     * Preenche a parcela monofasica sujeita a retencao.
     */
    private static void preencherRetencao(TMonofasia.GMonoReten destino,
            TributacaoConsumo.ParcelaMonofasica origem) {
        destino.setQBCMonoReten(quantidade(origem.quantidade()));
        destino.setAdRemIBSReten(aliquota(origem.aliquotaAdRemIbs()));
        destino.setVIBSMonoReten(valor(origem.valorIbs()));
        destino.setAdRemCBSReten(aliquota(origem.aliquotaAdRemCbs()));
        destino.setVCBSMonoReten(valor(origem.valorCbs()));
    }

    /**
     * Preenche a parcela monofasica retida anteriormente.
     */
    private static void preencherRetido(TMonofasia.GMonoRet destino,
            TributacaoConsumo.ParcelaMonofasica origem) {
        destino.setQBCMonoRet(quantidade(origem.quantidade()));
        destino.setAdRemIBSRet(aliquota(origem.aliquotaAdRemIbs()));
        destino.setVIBSMonoRet(valor(origem.valorIbs()));
        destino.setAdRemCBSRet(aliquota(origem.aliquotaAdRemCbs()));
        destino.setVCBSMonoRet(valor(origem.valorCbs()));
    }

    /**
     * Mapeia Imposto Seletivo, incluindo unidade tributavel quando informada.
     */
    private static TIS mapearImpostoSeletivo(TributacaoConsumo.ImpostoSeletivo origem) {
        // CST and classification are always set. The remaining fields depend on a base being
        // present.
        TIS destino = new TIS();
        destino.setCSTIS(origem.cst());
        destino.setCClassTribIS(origem.classificacaoTributaria());
        // Without a base, the IS group carries only CST and classification. With a base, the
        // percentage rate and value must be non-null.
        if (origem.baseCalculo() != null) {
            destino.setVBCIS(valor(origem.baseCalculo()));
            destino.setPIS(aliquota(origem.aliquotaPercentual()));
            if (origem.aliquotaAdRem() != null) {
                destino.setAdRemIS(aliquota(origem.aliquotaAdRem()));
            }
            // The unit and quantity travel together, so quantidadeTributavel must be non-null
            // whenever a unit is given.
            if (origem.unidadeTributavel() != null) {
                destino.setUTrib(origem.unidadeTributavel());
                destino.setQTrib(quantidade(origem.quantidadeTributavel()));
            }
            destino.setVIS(valor(origem.valor()));
        }
        return destino;
    }

    /**
     * Monta o total IBSCBS, preenchendo com zero os campos de diferimento, devolucao
     * e credito presumido.
     */
    private static TIBSCBSMonoTot mapearTotaisIbsCbs(TotaisRtc valores) {
        // "0.00" is formatted once and reused for every deferral, refund and presumed credit
        // field, since these are never accumulated.
        String zero = valor(BigDecimal.ZERO);

        TIBSCBSMonoTot destino = new TIBSCBSMonoTot();
        // With only monophasic items, the base and the regular IBS/CBS totals stay at their
        // starting zero and are written as "0.00".
        destino.setVBCIBSCBS(valor(valores.baseIbsCbs()));

        TIBSCBSMonoTot.GIBS.GIBSUF uf = new TIBSCBSMonoTot.GIBS.GIBSUF();
        uf.setVDif(zero);
        uf.setVDevTrib(zero);
        uf.setVIBSUF(valor(valores.ibsUf()));

        TIBSCBSMonoTot.GIBS.GIBSMun municipio = new TIBSCBSMonoTot.GIBS.GIBSMun();
        municipio.setVDif(zero);
        municipio.setVDevTrib(zero);
        municipio.setVIBSMun(valor(valores.ibsMunicipio()));

        TIBSCBSMonoTot.GIBS ibs = new TIBSCBSMonoTot.GIBS();
        ibs.setGIBSUF(uf);
        ibs.setGIBSMun(municipio);
        // The IBS total rounds the sum of the raw accumulators, not the sum of the rounded parts.
        // For example, UF 0.125 and municipal 0.125 print as "0.13" each, but vIBS is valor(0.250)
        // = "0.25".
        ibs.setVIBS(valor(valores.ibsUf().add(valores.ibsMunicipio())));
        ibs.setVCredPres(zero);
        ibs.setVCredPresCondSus(zero);
        destino.setGIBS(ibs);

        TIBSCBSMonoTot.GCBS cbs = new TIBSCBSMonoTot.GCBS();
        cbs.setVDif(zero);
        cbs.setVDevTrib(zero);
        cbs.setVCBS(valor(valores.cbs()));
        cbs.setVCredPres(zero);
        cbs.setVCredPresCondSus(zero);
        destino.setGCBS(cbs);

        // GMono appears only when some monophasic sum is non-zero. A monophasic item whose values
        // are all zero still sets possuiIbsCbs, so IBSCBSTot is emitted without GMono.
        if (valores.possuiMonofasia()) {
            TIBSCBSMonoTot.GMono mono = new TIBSCBSMonoTot.GMono();
            mono.setVIBSMono(valor(valores.ibsMono()));
            mono.setVCBSMono(valor(valores.cbsMono()));
            mono.setVIBSMonoReten(valor(valores.ibsMonoRetencao()));
            mono.setVCBSMonoReten(valor(valores.cbsMonoRetencao()));
            mono.setVIBSMonoRet(valor(valores.ibsMonoRetido()));
            mono.setVCBSMonoRet(valor(valores.cbsMonoRetido()));
            destino.setGMono(mono);
        }
        return destino;
    }

    /**
     * Soma todas as parcelas tributadas da sequencia de itens.
     */
    private static TotaisRtc totalizar(List<TributacaoConsumo> tributacoes) {
        TotaisRtc total = new TotaisRtc();
        // Items are summed in list order. Addition here is exact BigDecimal arithmetic, so the
        // order does not change the totals.
        for (TributacaoConsumo tributacao : tributacoes) {
            // Null entries are skipped, so items without consumption taxation can stay in the list
            // to keep its positions aligned with the document.
            if (tributacao == null) {
                continue;
            }
            if (tributacao.impostoSeletivo() != null) {
                // A null IS value adds nothing, yet the IS flags below are still set, so ISTot is
                // emitted with whatever the other items summed.
                if (tributacao.impostoSeletivo().valor() != null) {
                    total.valorIs = total.valorIs.add(tributacao.impostoSeletivo().valor());
                }
                total.possuiIs = true;
                total.possuiTributacao = true;
            }
            // A null ibsCbs matches neither pattern, so the item contributes nothing to IBS/CBS.
            // Regular values must be non-null, since BigDecimal.add throws NullPointerException on
            // null.
            if (tributacao.ibsCbs() instanceof TributacaoConsumo.IbsCbsRegular regular) {
                total.baseIbsCbs = total.baseIbsCbs.add(regular.baseCalculo());
                total.ibsUf = total.ibsUf.add(regular.ibsUf().valor());
                total.ibsMunicipio = total.ibsMunicipio.add(regular.ibsMunicipio().valor());
                total.cbs = total.cbs.add(regular.cbs().valor());
                total.possuiIbsCbs = true;
                total.possuiTributacao = true;
            } else if (tributacao.ibsCbs() instanceof TributacaoConsumo.IbsCbsMonofasico mono) {
                // Each monophasic share goes to its own accumulator pair, keyed by the enum. Null
                // shares are ignored inside somarMonofasia.
                total.somarMonofasia(mono.padrao(), GrupoMonofasia.PADRAO);
                total.somarMonofasia(mono.retencao(), GrupoMonofasia.RETENCAO);
                total.somarMonofasia(mono.retidoAnteriormente(), GrupoMonofasia.RETIDO);
                total.possuiIbsCbs = true;
                total.possuiTributacao = true;
            }
        }
        return total;
    }

    /**
     * Formata um valor monetario com duas casas decimais.
     */
    static String valor(BigDecimal numero) {
        // numero must not be null. For example, 2.345 gives "2.35", -2.345 gives "-2.35", and 1E+3
        // gives "1000.00", because toPlainString never emits an exponent.
        return numero.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Formata um percentual com quatro casas decimais.
     */
    static String aliquota(BigDecimal numero) {
        // For example, 0.1 gives "0.1000" and 12.34565 gives "12.3457".
        return numero.setScale(4, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Formata uma quantidade tributavel com quatro casas decimais.
     */
    static String quantidade(BigDecimal numero) {
        // Rounds like aliquota; for example, 3 gives "3.0000" and 1.00005 gives "1.0001".
        return numero.setScale(4, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Identifica o grupo monofasico a ser somado.
     */
    private enum GrupoMonofasia {
        /**
         * Selects which of the three IBS/CBS accumulator pairs somarMonofasia adds into.
         */
        PADRAO,
        RETENCAO,
        RETIDO
    }

    /**
     * Acumulador interno dos totais do grupo RTC.
     */
    private static final class TotaisRtc {
        /**
         * Every sum starts at ZERO, so add can be chained without null checks, and groups that
         * never receive values print as "0.00".
         */
        private BigDecimal baseIbsCbs = BigDecimal.ZERO;
        private BigDecimal ibsUf = BigDecimal.ZERO;
        private BigDecimal ibsMunicipio = BigDecimal.ZERO;
        private BigDecimal cbs = BigDecimal.ZERO;
        private BigDecimal valorIs = BigDecimal.ZERO;
        private BigDecimal ibsMono = BigDecimal.ZERO;
        private BigDecimal cbsMono = BigDecimal.ZERO;
        private BigDecimal ibsMonoRetencao = BigDecimal.ZERO;
        private BigDecimal cbsMonoRetencao = BigDecimal.ZERO;
        private BigDecimal ibsMonoRetido = BigDecimal.ZERO;
        private BigDecimal cbsMonoRetido = BigDecimal.ZERO;
        /**
         * The flags start false and are only ever set to true by totalizar.
         */
        private boolean possuiIbsCbs;
        private boolean possuiIs;
        /**
         * Set together with possuiIs or possuiIbsCbs, so it is true exactly when at least one of
         * them is.
         */
        private boolean possuiTributacao;

        /**
         * Soma os valores IBS/CBS da parcela monofasica ao acumulador do grupo informado.
         */
        private void somarMonofasia(TributacaoConsumo.ParcelaMonofasica parcela, GrupoMonofasia grupo) {
            // An absent share contributes nothing. A present share must have non-null IBS and CBS
            // values.
            if (parcela == null) {
                return;
            }
            // The switch covers all three enum constants, so every non-null share is added to
            // exactly one pair.
            switch (grupo) {
                case PADRAO -> {
                    ibsMono = ibsMono.add(parcela.valorIbs());
                    cbsMono = cbsMono.add(parcela.valorCbs());
                }
                case RETENCAO -> {
                    ibsMonoRetencao = ibsMonoRetencao.add(parcela.valorIbs());
                    cbsMonoRetencao = cbsMonoRetencao.add(parcela.valorCbs());
                }
                case RETIDO -> {
                    ibsMonoRetido = ibsMonoRetido.add(parcela.valorIbs());
                    cbsMonoRetido = cbsMonoRetido.add(parcela.valorCbs());
                }
            }
        }

        /**
         * Indica se algum total monofasico e diferente de zero.
         */
        private boolean possuiMonofasia() {
            // signum ignores scale, so 0.00 counts as zero. A negative sum also counts as present
            // and makes GMono appear.
            return ibsMono.signum() != 0
                    || cbsMono.signum() != 0
                    || ibsMonoRetencao.signum() != 0
                    || cbsMonoRetencao.signum() != 0
                    || ibsMonoRetido.signum() != 0
                    || cbsMonoRetido.signum() != 0;
        }

        /**
         * The read accessors feed the mapping code, while totalizar in the enclosing class writes
         * the fields directly.
         */
        private BigDecimal baseIbsCbs() {
            return baseIbsCbs;
        }

        private BigDecimal ibsUf() {
            return ibsUf;
        }

        private BigDecimal ibsMunicipio() {
            return ibsMunicipio;
        }

        private BigDecimal cbs() {
            return cbs;
        }

        private BigDecimal valorIs() {
            return valorIs;
        }

        private BigDecimal ibsMono() {
            return ibsMono;
        }

        private BigDecimal cbsMono() {
            return cbsMono;
        }

        private BigDecimal ibsMonoRetencao() {
            return ibsMonoRetencao;
        }

        private BigDecimal cbsMonoRetencao() {
            return cbsMonoRetencao;
        }

        private BigDecimal ibsMonoRetido() {
            return ibsMonoRetido;
        }

        private BigDecimal cbsMonoRetido() {
            return cbsMonoRetido;
        }

        private boolean possuiIbsCbs() {
            return possuiIbsCbs;
        }

        private boolean possuiIs() {
            return possuiIs;
        }

        private boolean possuiTributacao() {
            return possuiTributacao;
        }
    }
}
