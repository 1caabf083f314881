/*
 * Reads and writes goods rows through the content provider at GOODS_DB_URI, converting each row
 * into a Product and a Product back into ContentValues. Rows are selected by ID_GOODS, with the
 * numeric id passed as a string. Each Product read here carries its single barcode in a
 * one-element array, and writes send only the first barcode. Each write reports success as at
 * least one affected row or a non-null inserted Uri.
 */
package ru.sollazo.commons.rmk

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import ru.sollazo.commons.models.Product

object ProductsDB {

    /**
     * Both constants are private, so callers reach the provider only through the methods below.
     */
    private const val GOODS_DB_URI = "content://shtrihGoodsBase";
    private const val ID_GOODS = "ID_GOODS";

    /**
     * Runs an unfiltered query; a null or empty cursor gives an empty list.
     */
    @JvmStatic
    fun getAllProducts(context: Context): ArrayList<Product> {
        val contentUri = Uri.parse(GOODS_DB_URI)

        val result = context.getContentResolver().query(
            contentUri,
            null,
            null,
            null,
            null,
            null
        )
        val ret = ArrayList<Product>()
        result?.let {
            if (!result.moveToFirst()) {
                result.close()
                return ArrayList<Product>()
            }
            do {
                // Columns are looked up by literal name and getColumnIndex is not checked, so each
                // column must be present in the provider's cursor.
                val GROUP = result.getString(result.getColumnIndex("GROUP_GOODS"))
                val NAME = result.getString(result.getColumnIndex("NAME_GOODS"))
                val BRAND = result.getString(result.getColumnIndex("BRAND_GOODS"))
                val SKU = result.getString(result.getColumnIndex("SKU_GOODS"))
                val PRICE = result.getString(result.getColumnIndex("PRICE_GOODS"))
                val TAX = result.getString(result.getColumnIndex("TAX_GOODS"))
                val BARCODE = result.getString(result.getColumnIndex("BARCODE_GOODS"))
                // This local val shadows the ID_GOODS constant inside the loop; its value becomes
                // the product id.
                val ID_GOODS = result.getString(result.getColumnIndex("ID_GOODS"))
                val MEASURE_GOODS = result.getString(result.getColumnIndex("MEASURE_GOODS"))
                val IMAGE_GOODS = result.getString(result.getColumnIndex("IMAGE_GOODS"))
                // The single BARCODE_GOODS value is wrapped in a one-element array.
                ret.add(
                    Product(
                        group_id = GROUP,
                        name = NAME,
                        brand = BRAND,
                        sku = SKU,
                        price = PRICE,
                        tax = TAX,
                        barCodes = arrayOf(BARCODE),
                        id = ID_GOODS,
                    )
                )
            } while (result.moveToNext())
            result.close()
        } ?: return ArrayList<Product>()
        return ret;
    }

    /**
     * Looks up one product by numeric id and reads only the first matching row; returns null when
     * the cursor is null or empty. The product is built from the group, name, brand, SKU, price,
     * tax and barcode columns only.
     */
    @JvmStatic
    fun getProduct(context: Context, id: Int): Product? {
        val contentUri = Uri.parse(GOODS_DB_URI)

        val result = context.getContentResolver().query(
            contentUri,
            null,
            ID_GOODS + " = ?",
            arrayOf(id.toString()),
            null,
            null
        )

        result?.let { result ->
            if (!result.moveToFirst()) {
                result.close()
                return null
            }
            val GROUP = result.getString(result.getColumnIndex("GROUP_GOODS"))
            val NAME = result.getString(result.getColumnIndex("NAME_GOODS"))
            val BRAND = result.getString(result.getColumnIndex("BRAND_GOODS"))
            val SKU = result.getString(result.getColumnIndex("SKU_GOODS"))
            val PRICE = result.getString(result.getColumnIndex("PRICE_GOODS"))
            val TAX = result.getString(result.getColumnIndex("TAX_GOODS"))
            val BARCODE = result.getString(result.getColumnIndex("BARCODE_GOODS"))
            val product = Product(
                group_id = GROUP,
                name = NAME,
                brand = BRAND,
                sku = SKU,
                price = PRICE,
                tax = TAX,
                barCodes = arrayOf(BARCODE),
            )
            // Closed only after all column reads, because the values must be copied out of the
            // cursor first.
            result.close()
            return product
        } ?: return null
    }

    /**
     * Overwrites the seven writable columns of the row with this id and returns false when no row
     * has it. barCodes must not be empty, since element 0 is read.
     */
    @JvmStatic
    fun updateProduct(context: Context, id: Int, product: Product): Boolean {
        val values = ContentValues().apply {
            put("GROUP_GOODS", product.group_id)
            put("NAME_GOODS", product.name)
            put("BRAND_GOODS", product.brand)
            put("SKU_GOODS", product.sku)
            put("PRICE_GOODS", product.price)
            put("TAX_GOODS", product.tax)
            put("BARCODE_GOODS", product.barCodes.get(0))
        }

        val uri = Uri.parse(GOODS_DB_URI)
        val updatedRows = context.contentResolver.update(
            uri,
            values,
            ID_GOODS + " = ?",
            arrayOf(id.toString())
        )

        return updatedRows > 0
    }

    /**
     * Inserts the same seven columns without an ID_GOODS value; barcodes beyond the first are
     * dropped.
     */
    @JvmStatic
    fun createProduct(context: Context, product: Product): Boolean {
        val cv = ContentValues()
        cv.put("GROUP_GOODS", product.group_id)
        cv.put("NAME_GOODS", product.name)
        cv.put("BRAND_GOODS", product.brand)
        cv.put("SKU_GOODS", product.sku)
        cv.put("PRICE_GOODS", product.price)
        cv.put("TAX_GOODS", product.tax)
        cv.put("BARCODE_GOODS", product.barCodes.get(0))

        val result = context.contentResolver.insert(Uri.parse(GOODS_DB_URI), cv)
        return result != null
    }

    /**
     * Deletes by id and returns whether any row was removed.
     */
    @JvmStatic
    fun deleteProduct(context: Context, id: Int): Boolean {
        val deletedRows = context.contentResolver.delete(
            Uri.parse(GOODS_DB_URI),
            ID_GOODS + " = ?",
            arrayOf(id.toString())
        )
        return deletedRows > 0
    }
}
