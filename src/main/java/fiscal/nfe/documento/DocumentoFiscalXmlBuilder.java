/*
 * Assembles a TNFe around one InfNFe by writing each section straight into that object through
 * chained calls. Identification, issuer, items, totals, transport and payment reject null. The
 * other sections accept null and so can clear a value set earlier. Authorized XML recipients are
 * reduced to digits, deduplicated and capped. construir only wraps the shared InfNFe, so builder
 * calls made after it still change documents already built.
 */
package fiscal.nfe.documento;

import fiscal.schema.nfe.rtc.v100.TInfRespTec;
import fiscal.schema.nfe.rtc.v100.TLocal;
import fiscal.schema.nfe.rtc.v100.TNFe;

import java.util.Objects;

public final class DocumentoFiscalXmlBuilder {

    private final TNFe.InfNFe informacoes;

    private DocumentoFiscalXmlBuilder(TNFe.InfNFe informacoes) {
        // The given InfNFe is kept and mutated, not copied, so the caller's instance receives
        // every section.
        this.informacoes = Objects.requireNonNull(informacoes, "Informacoes da NFe nao informadas.");
    }

    public static DocumentoFiscalXmlBuilder novo(TNFe.InfNFe informacoes) {
        return new DocumentoFiscalXmlBuilder(informacoes);
    }

    public DocumentoFiscalXmlBuilder identificacao(TNFe.InfNFe.Ide identificacao) {
        informacoes.setIde(Objects.requireNonNull(identificacao, "Identificacao fiscal nao informada."));
        return this;
    }

    public DocumentoFiscalXmlBuilder emitente(TNFe.InfNFe.Emit emitente) {
        informacoes.setEmit(Objects.requireNonNull(emitente, "Emitente fiscal nao informado."));
        return this;
    }

    public DocumentoFiscalXmlBuilder destinatario(TNFe.InfNFe.Dest destinatario) {
        informacoes.setDest(destinatario);
        return this;
    }

    public DocumentoFiscalXmlBuilder retirada(TLocal retirada) {
        informacoes.setRetirada(retirada);
        return this;
    }

    public DocumentoFiscalXmlBuilder entrega(TLocal entrega) {
        informacoes.setEntrega(entrega);
        return this;
    }

    public DocumentoFiscalXmlBuilder intermediador(TNFe.InfNFe.InfIntermed intermediador) {
        informacoes.setInfIntermed(intermediador);
        return this;
    }

    public DocumentoFiscalXmlBuilder adicionarItem(TNFe.InfNFe.Det item) {
        // Items are appended in call order and are never replaced or renumbered here.
        informacoes.getDet().add(Objects.requireNonNull(item, "Item fiscal nao informado."));
        return this;
    }

    public DocumentoFiscalXmlBuilder total(TNFe.InfNFe.Total total) {
        informacoes.setTotal(Objects.requireNonNull(total, "Total fiscal nao informado."));
        return this;
    }

    public DocumentoFiscalXmlBuilder transporte(TNFe.InfNFe.Transp transporte) {
        informacoes.setTransp(Objects.requireNonNull(transporte, "Transporte fiscal nao informado."));
        return this;
    }

    public DocumentoFiscalXmlBuilder adicionais(TNFe.InfNFe.InfAdic adicionais) {
        informacoes.setInfAdic(adicionais);
        return this;
    }

    public DocumentoFiscalXmlBuilder cobranca(TNFe.InfNFe.Cobr cobranca) {
        informacoes.setCobr(cobranca);
        return this;
    }

    public DocumentoFiscalXmlBuilder pagamento(TNFe.InfNFe.Pag pagamento) {
        informacoes.setPag(Objects.requireNonNull(pagamento, "Pagamento fiscal nao informado."));
        return this;
    }

    public DocumentoFiscalXmlBuilder autorizadoXml(String documento) {
        if (documento == null || documento.isBlank())
            return this;
        // The cap of 10 is checked first, so once ten entries exist every further value is
        // ignored, valid or not.
        if (informacoes.getAutXML().size() >= 10)
            return this;

        // Punctuation is stripped, so a masked document with 14 digits becomes a CNPJ and one with
        // 11 digits becomes a CPF.
        var valor = documento.replaceAll("\\D", "");
        // A value already present as either CNPJ or CPF is skipped, so a repeat in a different
        // formatting adds nothing.
        var jaAdicionado = informacoes.getAutXML().stream().anyMatch(autorizado -> valor.equals(autorizado.getCNPJ())
                || valor.equals(autorizado.getCPF()));
        if (jaAdicionado)
            return this;

        var autorizado = new TNFe.InfNFe.AutXML();
        // Any other digit count is dropped without an error.
        if (valor.length() == 14)
            autorizado.setCNPJ(valor);
        else if (valor.length() == 11)
            autorizado.setCPF(valor);
        else
            return this;
        informacoes.getAutXML().add(autorizado);
        return this;
    }

    public DocumentoFiscalXmlBuilder autorizadosXml(Iterable<String> documentos) {
        // A null iterable is ignored. Each entry passes through autorizadoXml in order, so the
        // first ten distinct valid documents are the ones kept.
        if (documentos != null)
            for (var documento : documentos)
                autorizadoXml(documento);
        return this;
    }

    public DocumentoFiscalXmlBuilder responsavelTecnico(TInfRespTec responsavel) {
        informacoes.setInfRespTec(responsavel);
        return this;
    }

    public TNFe construir() {
        // Each call returns a new TNFe around the same InfNFe instance.
        var documento = new TNFe();
        documento.setInfNFe(informacoes);
        return documento;
    }

}
