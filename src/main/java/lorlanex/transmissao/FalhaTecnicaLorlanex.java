package lorlanex.transmissao;

import java.util.Objects;

/** Falha tecnica na comunicacao com o LORLANEX. */
public final class FalhaTecnicaLorlanex extends Exception {

    private final CategoriaFalhaLorlanex categoria;
    private final boolean envioPossivelmenteRecebido;

    public FalhaTecnicaLorlanex(
            CategoriaFalhaLorlanex categoria,
            String mensagem,
            boolean envioPossivelmenteRecebido
    ) {
        this(
            categoria,
            mensagem,
            envioPossivelmenteRecebido,
            null
        );
    }

    public FalhaTecnicaLorlanex(
            CategoriaFalhaLorlanex categoria,
            String mensagem,
            boolean envioPossivelmenteRecebido,
            Throwable causa
    ) {
        // A null message is replaced by the fixed default. The category is mandatory.
        super(
            Objects.requireNonNullElse(
                mensagem,
                "Falha técnica na comunicação com o LORLANEX."
            ),
            causa
        );
        this.categoria = Objects.requireNonNull(categoria, "categoria");
        // Stored as given. Callers pass false when the failure occurs before any request leaves,
        // as the REST configuration check in FabricaTransporteLorlanex does.
        this.envioPossivelmenteRecebido =
            envioPossivelmenteRecebido;
    }

    public CategoriaFalhaLorlanex categoria() {
        return categoria;
    }

    public boolean envioPossivelmenteRecebido() {
        return envioPossivelmenteRecebido;
    }
}
