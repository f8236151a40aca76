/*
 * Registers XStream aliases that map the dotted names such as OSXml.OS to OS and its part classes,
 * so XML using those element names reads into these types and writes back out with them.
 */
package fiscal.xml.os;

import com.thoughtworks.xstream.XStream;

import java.util.Objects;

/** Compatibilidade XStream isolada das chaves XML legadas. */
public final class OrdemServicoXmlLegado {

    private OrdemServicoXmlLegado() {
    }

    public static void configurar(XStream xStream) {
        // Fails at once, naming the argument, before any alias is registered.
        Objects.requireNonNull(xStream, "xStream");
        xStream.alias("OSXml.OS", OS.class);
        xStream.alias("OSXml.Emit", Emit.class);
        xStream.alias("OSXml.Dest", Dest.class);
        xStream.alias("OSXml.Execultar", Execultar.class);
        xStream.alias("OSXml.Servicos", Servicos.class);
        xStream.alias("OSXml.Total", Total.class);
        xStream.alias("OSXml.Veiculo", Veiculo.class);
        xStream.alias("OSXml.EquipamentoObjeto", EquipamentoObjeto.class);
    }
}
