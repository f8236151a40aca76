/*
 * Copies every field of a ProdutoModel into a new ProdutoDTO, one getter per constructor argument.
 * Four fields are turned into text, and all other values are passed unchanged. The class holds no
 * state, so one instance serves any number of calls.
 */
package cadastro.cadastroProduto.service;

import cadastro.cadastroProduto.model.ProdutoModel;

import welvivio.outbox.model.ProdutoDTO;

public class ProdutoMapperDTO {


    // ================= MAPPER =================
    public ProdutoDTO toDTO(ProdutoModel p) {
        // Arguments are positional, so their order must follow the ProdutoDTO constructor exactly;
        // swapping two arguments of the same type still compiles but puts values in the wrong
        // fields. The model must be non-null, since its getters are called directly. Cst and the
        // PIS, COFINS and IPI groups pass through String.valueOf, so a null object among them
        // becomes the text "null" rather than null. Null values from the other getters are passed
        // as they are.
        return new ProdutoDTO(
                p.getCodigoBarra(),
                p.getCodigoFabricante(),
                p.getProduto(),
                p.getCaracteristicaProduto(),
                p.getFabricante(),
                p.getDescricao(),
                p.getLocalizacao(),
                p.getValidade(),
                p.getTipoArmazenamento(),
                p.getPesoLiquido(),
                p.getPesoBruto(),
                p.getComprimento(),
                p.getAltura(),
                p.getLargura(),
                p.getPrecoAtacado(),
                p.getQuantAtacado(),
                p.getPreco(),
                p.getCustoMedio(),
                p.getEstMin(),
                p.getEstMax(),
                p.getComissao(),
                p.getMargem(),
                p.getUcom(),
                p.getAplicacao(),
                p.getInfNutricional(),
                p.getLote(),
                p.getBalanca(),
                p.getAtacado(),
                p.getTipoLorlanex(),
                p.getClasseLorlanex(),
                p.getTipoReceituarioLorlanex(),
                p.getValidadeReceitaLorlanexDias(),
                p.isRevisaoRegraLorlanexPendente(),
                p.getCodAnvisa(),
                p.getAnp(),
                p.getDescAnp(),
                p.isTxServico(),
                p.getCbenef(),
                p.getCstIbsCbs(),
                p.getCclassTribIbsCbs(),
                p.getNcm(),
                p.getCfop(),
                p.getOrigem(),
                p.getCest(),
                String.valueOf(p.getCst()),
                p.getIcmsAliq(),
                p.getIcmsAliqCred(),
                p.getIcmsAliqSt(),
                p.getIcmsMvaSt(),
                p.getIcmsModBc(),
                p.getIcmsRedBc(),
                p.getIcmsRedBcSt(),
                p.getIcmsTaxaRedBc(),
                String.valueOf(p.getGrupoPis()),
                p.getPisAliq(),
                p.getPisAliqReais(),
                String.valueOf(p.getGrupoCofins()),
                p.getCofinsAliq(),
                p.getCofinsAliqReais(),
                String.valueOf(p.getGrupoIpi()),
                p.getIpiAliq(),
                p.getIpiAliqReais()
        );
    }
}
