-- Coluna nf de tbl_pedido, que a réplica dos pedidos no banco central multiloja (KitMultilojaService) lê.
ALTER TABLE tbl_pedido ADD COLUMN nf integer;
