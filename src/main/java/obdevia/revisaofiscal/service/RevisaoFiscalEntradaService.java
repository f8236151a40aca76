/*
 * Builds, compares and applies a fiscal review for one incoming invoice item. preparar packs the
 * invoice values and the catalog values for NCM, CEST and origin, plus the invoice CFOP and the
 * allowed entry CFOPs, into a RevisaoFiscalItem, while comparar reports which fields differ after
 * normalization. Once the review is complete, aplicar checks that it matches the item by invoice
 * CFOP, writes the chosen values onto a fresh copy from copiar and validates their format. Each
 * method that returns a Produto builds it through copiar, and the class keeps no state between
 * calls.
 */
package obdevia.revisaofiscal.service;

import obdevia.model.ProdutoInfo;
import obdevia.revisaofiscal.model.RevisaoFiscalCampo;
import obdevia.revisaofiscal.model.RevisaoFiscalItem;
import obdevia.xml.Produto;
import obdevia.xml.Rastro;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Serviço de domínio para revisão fiscal da entrada de estoque.
 *
 * O serviço compara o item do XML com o snapshot do cadastro e gera uma cópia
 * fiscal do item apenas quando a revisão está completa. A nota de origem não é
 * alterada; Produto.CFOP continua representando o CFOP emitido pelo fornecedor.
 */
public final class RevisaoFiscalEntradaService {

    /** Cria a revisão de um item a partir dos valores da nota e do cadastro. */
    public RevisaoFiscalItem preparar(int numeroItem, Produto itemXml,
                                      ProdutoInfo snapshotCadastro,
                                      List<String> cfopsEntradaValidos) {
        // Null arguments fail fast with NullPointerException; numeroItem is passed through without
        // any range check.
        Objects.requireNonNull(itemXml, "Item do XML nao informado.");
        Objects.requireNonNull(snapshotCadastro, "Snapshot fiscal do cadastro nao informado.");

        // Values go into the review raw, without normalization, and only the invoice CFOP is
        // passed, not the catalog CFOP; a null list of valid entry CFOPs becomes an empty
        // immutable list, so the review never receives null.
        return new RevisaoFiscalItem(
                numeroItem,
                itemXml.getProduto(),
                itemXml.getNcm(),
                snapshotCadastro.getNcm(),
                itemXml.getCEST(),
                snapshotCadastro.getCest(),
                itemXml.getOrig(),
                snapshotCadastro.getOrigem(),
                itemXml.getCFOP(),
                cfopsEntradaValidos == null ? List.of() : cfopsEntradaValidos
        );
    }

    /** Calcula quais campos divergem entre o XML e o cadastro. */
    public Set<RevisaoFiscalCampo> comparar(Produto itemXml, ProdutoInfo snapshotCadastro) {
        Objects.requireNonNull(itemXml, "Item do XML nao informado.");
        Objects.requireNonNull(snapshotCadastro, "Snapshot fiscal do cadastro nao informado.");

        // EnumSet keeps the fields in enum declaration order while they are collected.
        EnumSet<RevisaoFiscalCampo> divergencias = EnumSet.noneOf(RevisaoFiscalCampo.class);
        adicionarSeDiferente(divergencias, RevisaoFiscalCampo.NCM,
                itemXml.getNcm(), snapshotCadastro.getNcm());
        adicionarSeDiferente(divergencias, RevisaoFiscalCampo.CEST,
                itemXml.getCEST(), snapshotCadastro.getCest());
        adicionarSeDiferente(divergencias, RevisaoFiscalCampo.ORIGEM,
                itemXml.getOrig(), snapshotCadastro.getOrigem());
        // Both sides are normalized before comparison, so "5.102" and "5102" do not count as a
        // divergence, while "5102" and "1102" do.
        adicionarSeDiferente(divergencias, RevisaoFiscalCampo.CFOP_ENTRADA,
                itemXml.getCFOP(), snapshotCadastro.getCfop());
        // Returns an unmodifiable set, which is empty when all four pairs match.
        return Set.copyOf(divergencias);
    }

    /** Cria uma cópia do item com o CFOP de entrada informado, já validado. */
    public Produto criarValorFiscalEntrada(Produto itemXml, String cfopEntrada) {
        // cfopEntrada is not null-checked here: null normalizes to "" and validarCfopEntrada
        // rejects it with IllegalArgumentException.
        Objects.requireNonNull(itemXml, "Item do XML nao informado.");

        Produto fiscalEntrada = copiar(itemXml);
        // Validation runs after copying, so the original keeps its own entry CFOP, and an invalid
        // code throws before any copy is returned.
        fiscalEntrada.setCFOPEntrada(validarCfopEntrada(cfopEntrada));
        return fiscalEntrada;
    }

    /** Cria uma cópia documental do item sem alterar o original. */
    public Produto copiarDocumento(Produto itemXml) {
        // No validation is done, so the copy keeps whatever entry CFOP the item already had.
        Objects.requireNonNull(itemXml, "Item do XML nao informado.");
        return copiar(itemXml);
    }

    /**
     * Cria uma nova versão do item XML com os valores fiscais finais da revisão.
     * O objeto original permanece intacto.
     */
    public Produto aplicar(Produto itemXml, RevisaoFiscalItem revisao) {
        Objects.requireNonNull(itemXml, "Item do XML nao informado.");
        Objects.requireNonNull(revisao, "Revisao fiscal nao informada.");
        // An incomplete review is rejected with IllegalStateException before anything is copied.
        if (!revisao.isCompleto()) {
            throw new IllegalStateException("A revisao fiscal possui escolhas pendentes.");
        }
        // The item's invoice CFOP and the review's CFOP_NOTA are both normalized before
        // comparison, so "5.102" matches "5102"; this keeps a review from being applied to a
        // different item.
        if (!normalizarCodigo(itemXml.getCFOP()).equals(normalizarCodigo(
                revisao.valorAplicado(RevisaoFiscalCampo.CFOP_NOTA)))) {
            throw new IllegalArgumentException("A revisao fiscal nao pertence ao item XML informado.");
        }

        Produto fiscalEntrada = copiar(itemXml);
        // Applied codes are stored without separators, e.g. "8471.30.12" becomes "84713012".
        fiscalEntrada.setNcm(normalizarCodigo(
                revisao.valorAplicado(RevisaoFiscalCampo.NCM)));
        // A null or blank CEST becomes "", which validarClassificacaoAplicada accepts as an absent
        // CEST.
        String cest = normalizarCodigo(
                revisao.valorAplicado(RevisaoFiscalCampo.CEST));
        fiscalEntrada.setCEST(cest);
        fiscalEntrada.setOrig(normalizarCodigo(
                revisao.valorAplicado(RevisaoFiscalCampo.ORIGEM)));
        fiscalEntrada.setCFOPEntrada(validarCfopEntrada(
                revisao.valorAplicado(RevisaoFiscalCampo.CFOP_ENTRADA)));
        // The whole result is checked again, and any failure throws, so a copy with a bad format
        // never leaves this method.
        validarClassificacaoAplicada(fiscalEntrada);
        return fiscalEntrada;
    }

    /** Rejeita uma classificação aplicada que não tem formato fiscal válido. */
    public void validarClassificacaoAplicada(Produto fiscalEntrada) {
        Objects.requireNonNull(fiscalEntrada, "Dados fiscais da entrada nao informados.");

        // Values are normalized again, so the check also works for a Produto that did not come
        // from aplicar.
        String ncm = normalizarCodigo(fiscalEntrada.getNcm());
        String cest = normalizarCodigo(fiscalEntrada.getCEST());
        String origem = normalizarCodigo(fiscalEntrada.getOrig());
        String cfopNota = normalizarCodigo(fiscalEntrada.getCFOP());
        String cfopEntrada = normalizarCodigo(fiscalEntrada.getCFOPEntrada());

        // NCM must have exactly 2 or exactly 8 digits; "" or "8471301" fails.
        if (!ncm.matches("(?:\\d{2}|\\d{8})")) {
            throw new IllegalArgumentException("NCM aplicado invalido: " + ncm);
        }
        // CEST is optional, but when present it must have exactly 7 digits.
        if (!cest.isEmpty() && !cest.matches("\\d{7}")) {
            throw new IllegalArgumentException("CEST aplicado invalido: " + cest);
        }
        // Origin must be a single digit from 0 to 8.
        if (!origem.matches("[0-8]")) {
            throw new IllegalArgumentException("Origem aplicada invalida: " + origem);
        }
        // The invoice CFOP must be 4 digits starting with 5, 6 or 7, which the prefix arithmetic
        // below relies on.
        if (!cfopNota.matches("[567]\\d{3}")) {
            throw new IllegalArgumentException("CFOP da nota invalido: " + cfopNota);
        }
        // The return value is ignored because cfopEntrada is already normalized; the call only
        // throws when the code is not 4 digits starting with 1, 2 or 3.
        validarCfopEntrada(cfopEntrada);
        // O primeiro dígito do CFOP de entrada deve ser o da nota menos 4
        // (5 -> 1, 6 -> 2, 7 -> 3).
        char prefixoEsperado = (char) (cfopNota.charAt(0) - 4);
        // For example, invoice 6102 gives '6' - 4 = '2', so 2102 passes and 1102 throws.
        if (cfopEntrada.charAt(0) != prefixoEsperado) {
            throw new IllegalArgumentException("CFOP de entrada " + cfopEntrada
                    + " incompativel com o CFOP da nota " + cfopNota + '.');
        }
    }

    /** Registra uma divergência quando os valores normalizados são diferentes. */
    private void adicionarSeDiferente(Set<RevisaoFiscalCampo> divergencias,
                                      RevisaoFiscalCampo campo,
                                      String xml,
                                      String cadastro) {
        // Because normalizar maps null and blank to "", a null value and an empty one are not
        // reported as different.
        if (!normalizar(campo, xml).equals(normalizar(campo, cadastro))) {
            divergencias.add(campo);
        }
    }

    /** Normaliza o valor conforme o campo; nulo ou em branco vira vazio. */
    private String normalizar(RevisaoFiscalCampo campo, String valor) {
        if (valor == null || valor.isBlank()) {
            return "";
        }
        // A switch expression over the enum must cover every constant, so adding a value to
        // RevisaoFiscalCampo requires a case here.
        return switch (campo) {
            case NCM, CEST, CFOP_NOTA, CFOP_ENTRADA -> normalizarCodigo(valor);
            // Origin is only trimmed and uppercased, not stripped of separators, so " 0 " equals
            // "0" but "0." does not.
            case ORIGEM -> valor.trim().toUpperCase();
        };
    }

    /** Remove separadores de formatação sem destruir zeros significativos. */
    private String normalizarCodigo(String valor) {
        // Removes dots, hyphens, slashes and all whitespace, including inner spaces, and keeps
        // leading zeros: "0101.21.00" becomes "01012100", and null becomes "".
        return valor == null ? "" : valor.trim()
                .toUpperCase()
                .replaceAll("[.\\-/\\s]", "");
    }

    /** Garante que o valor seja um CFOP de entrada válido. */
    private String validarCfopEntrada(String cfopEntrada) {
        // For example, " 1.102 " is normalized to "1102" and accepted, while "5102" is rejected.
        String normalizado = normalizarCodigo(cfopEntrada);
        if (!normalizado.matches("[123]\\d{3}")) {
            throw new IllegalArgumentException("CFOP de entrada invalido: " + normalizado);
        }
        return normalizado;
    }

    /** Copia campo a campo o item do XML para um novo Produto. */
    private Produto copiar(Produto origem) {
        // A field left out of this list keeps the default of a new Produto in every result of
        // aplicar, criarValorFiscalEntrada and copiarDocumento, because those methods override
        // only the fiscal fields they set.
        Produto copia = new Produto();
        copia.setcProd(origem.getCProd());
        copia.setxProd(origem.getProduto());
        copia.setqCom(origem.getQuantidade());
        copia.setuCom(origem.getuCom());
        copia.setvUnCom(origem.getPrecoUnitario());
        copia.setNcm(origem.getNcm());
        copia.setCEST(origem.getCEST());
        copia.setCFOP(origem.getCFOP());
        copia.setcEAN(origem.getCodigoBarras());
        copia.setvDesc(origem.getvDesc());
        copia.setvOutro(origem.getvOutro());
        copia.setvFrete(origem.getvFrete());
        copia.setvSeg(origem.getvSeg());
        // The tracking entries are added one by one through addRastro, and the single rastro value
        // is set separately below.
        for (Rastro rastro : origem.getRastros()) {
            copia.addRastro(rastro);
        }
        copia.setRastro(origem.getRastro());
        copia.setnLote(origem.getnLote());
        copia.setqLote(origem.getqLote());
        copia.setdFab(origem.getdFab());
        copia.setdVal(origem.getdVal());
        copia.setMed(origem.getMed());
        copia.setcProdANVISA(origem.getcProdANVISA());
        copia.setxMotivoIsencaoAnvisa(origem.getxMotivoIsencaoAnvisa());
        copia.setvPMC(origem.getvPMC());
        copia.setExtipi(origem.getExtipi());
        // NVE codes are added one by one through addNve, in the same way as the tracking entries.
        origem.getNves().forEach(copia::addNve);
        copia.setIndEscala(origem.getIndEscala());
        copia.setCnpjFabricante(origem.getCnpjFabricante());
        copia.setcCredPresumido(origem.getcCredPresumido());
        copia.setOrig(origem.getOrig());
        // The entry CFOP is copied as well, which copiarDocumento keeps, while aplicar and
        // criarValorFiscalEntrada overwrite it afterwards.
        copia.setCFOPEntrada(origem.getCFOPEntrada());
        copia.setqUnid(origem.getqUnid());
        copia.setvUnid(origem.getvUnid());
        copia.setValorBruto(origem.getValorBruto());
        copia.setvTotTrib(origem.getvTotTrib());
        copia.setNumitem(origem.getNumitem());

        // ICMS, PIS, COFINS and IPI values are carried over unchanged, since the review never
        // touches them.
        copia.setCstICMS(origem.getCstICMS());
        copia.setCSOSN(origem.getCSOSN());
        copia.setvICMSST(origem.getvICMSST());
        copia.setvBCICMSST(origem.getvBCICMSST());
        copia.setvBCICMS(origem.getvBCICMS());
        copia.setvICMS(origem.getvICMS());
        copia.setvICMSSubstituto(origem.getvICMSSubstituto());
        copia.setvICMSSTRet(origem.getvICMSSTRet());
        copia.setpICMSST(origem.getpICMSST());
        copia.setpICMS(origem.getpICMS());
        copia.setpMVAST(origem.getpMVAST());
        copia.setpRedBC(origem.getpRedBC());
        copia.setpRedBCST(origem.getpRedBCST());
        copia.setvBCSTRet(origem.getvBCSTRet());
        copia.setpST(origem.getpST());
        copia.setpRedBCEfet(origem.getpRedBCEfet());
        copia.setvBCEfet(origem.getvBCEfet());
        copia.setpICMSEfet(origem.getpICMSEfet());
        copia.setvICMSEfet(origem.getvICMSEfet());
        copia.setvBCFCPSTRet(origem.getvBCFCPSTRet());
        copia.setvFCPSTRet(origem.getvFCPSTRet());
        copia.setvFCPST(origem.getvFCPST());
        copia.setpFCPSTRet(origem.getpFCPSTRet());
        copia.setvBCSTDest(origem.getvBCSTDest());
        copia.setvICMSSTDest(origem.getvICMSSTDest());
        copia.setModBC(origem.getModBC());
        copia.setModBCST(origem.getModBCST());
        copia.setCstPIS(origem.getCstPIS());
        copia.setvBCPIS(origem.getvBCPIS());
        copia.setpPIS(origem.getpPIS());
        copia.setvPIS(origem.getvPIS());
        copia.setCstCOFINS(origem.getCstCOFINS());
        copia.setvBCCOFINS(origem.getvBCCOFINS());
        copia.setpCOFINS(origem.getpCOFINS());
        copia.setvCOFINS(origem.getvCOFINS());
        copia.setConfinsCST(origem.getConfinsCST());
        copia.setCstIPI(origem.getCstIPI());
        copia.setClEnq(origem.getClEnq());
        copia.setCNPJProd(origem.getCNPJProd());
        copia.setcSelo(origem.getcSelo());
        copia.setvBCIPI(origem.getvBCIPI());
        copia.setpIPI(origem.getpIPI());
        copia.setvIPI(origem.getvIPI());
        copia.setvII(origem.getvII());
        copia.setvIPIDevol(origem.getvIPIDevol());
        copia.setqSelo(origem.getqSelo());
        copia.setcEnq(origem.getcEnq());
        copia.setvProd(origem.getvProd());
        copia.setcBenef(origem.getcBenef());

        // IBS, CBS and IS values, including the stored XML fragments, are likewise carried over
        // unchanged.
        copia.setCstIbsCbs(origem.getCstIbsCbs());
        copia.setcClassTribIbsCbs(origem.getcClassTribIbsCbs());
        copia.setvBcIbsCbs(origem.getvBcIbsCbs());
        copia.setpIbsUf(origem.getpIbsUf());
        copia.setvIbsUf(origem.getvIbsUf());
        copia.setpIbsMun(origem.getpIbsMun());
        copia.setvIbsMun(origem.getvIbsMun());
        copia.setvIbs(origem.getvIbs());
        copia.setpCbs(origem.getpCbs());
        copia.setvCbs(origem.getvCbs());
        copia.setvIbsMono(origem.getvIbsMono());
        copia.setvCbsMono(origem.getvCbsMono());
        copia.setCstIs(origem.getCstIs());
        copia.setcClassTribIs(origem.getcClassTribIs());
        copia.setvBcIs(origem.getvBcIs());
        copia.setpIs(origem.getpIs());
        copia.setpIsEspec(origem.getpIsEspec());
        copia.setvIs(origem.getvIs());
        copia.setIbsCbsXml(origem.getIbsCbsXml());
        copia.setImpostoSeletivoXml(origem.getImpostoSeletivoXml());
        return copia;
    }
}
