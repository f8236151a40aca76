/*
 * Queues a cancelled-order update into the Welvivio outbox inside the caller's connection, and
 * returns false without touching it when the Welvivio module is off. When the connection is in a
 * manual transaction, the insert is wrapped in a savepoint. A failure then undoes only the outbox
 * write, and the error is rethrown so the caller aborts its own change.
 */
package operacional.welvivio;

import conexao.welvivio.PedidoOutboxDao;

import core.permissao.Modulos;

import java.sql.Connection;
import java.sql.Savepoint;

import operacional.OperacionalContext;

public class PedidoAtualizadoOutboxService
{
	private static final int STATUS_CANCELADO = 4;

	private final PedidoOutboxDao pedidoOutboxDao;

	public PedidoAtualizadoOutboxService()
	{
		this( new PedidoOutboxDao() );
	}

	PedidoAtualizadoOutboxService( PedidoOutboxDao pedidoOutboxDao )
	{
		this.pedidoOutboxDao = pedidoOutboxDao;
	}

	public boolean enfileirarCancelamentoSePossivel( Connection cx, Integer idPedido )
	{
		if ( !Modulos.isWELVIVIO() ) {
			return false;
		}

		Savepoint savepoint = null;

		try {
			// With auto-commit on there is no enclosing transaction, so no savepoint is taken and
			// nothing is rolled back on failure.
			if ( cx != null && !cx.getAutoCommit() ) {
				savepoint = cx.setSavepoint( "multi_pedido_atualizado" );
			}

			boolean enfileirado = pedidoOutboxDao.enfileirarPedidoAtualizado(
				cx,
				idPedido,
				idSistema(),
				STATUS_CANCELADO
			);

			// If releasing the savepoint fails, that failure also lands in the catch below and
			// triggers the rollback.
			liberarSavepoint( cx, savepoint );

			return enfileirado;
		}
		catch ( Exception e ) {
			restaurarSavepoint( cx, savepoint, e );

			System.err.println( "[MultiOutbox] Erro ao enfileirar cancelamento do pedido "
				+ idPedido + ": " + e.getMessage() );
			e.printStackTrace( System.err );

			throw new IllegalStateException(
				"O pedido não foi alterado porque não foi possível registrar a atualização na fila Welvivio.",
				e
			);
		}
	}

	private String idSistema()
	{
		return OperacionalContext.idSistema;
	}

	private void restaurarSavepoint( Connection cx, Savepoint savepoint, Exception original )
	{
		if ( cx == null || savepoint == null ) {
			return;
		}

		try {
			cx.rollback( savepoint );
			cx.releaseSavepoint( savepoint );
		}
		catch ( Exception rollbackErro ) {
			// A failed rollback is attached to the original exception, which becomes the cause of
			// the IllegalStateException thrown to the caller.
			original.addSuppressed( rollbackErro );
		}
	}

	private void liberarSavepoint( Connection cx, Savepoint savepoint ) throws Exception
	{
		if ( cx != null && savepoint != null ) {
			cx.releaseSavepoint( savepoint );
		}
	}
}
