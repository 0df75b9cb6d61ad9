/*
 * Displays a nullable list of Device rows in a RecyclerView, inflating device_item into
 * DeviceViewHolder. Each holder receives the shared CounterRequestListener and the adapter's
 * editable flag, both at creation and again on every bind.
 */
package app.billing.chart

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.landeren.www.R
import com.landeren.www.model.Device
import java.util.ArrayList

class CounterAdapter(
    private var items: ArrayList<Device>?,
    private var editable: Boolean,
    private val counterDataChangeRequest: CounterRequestListener
): RecyclerView.Adapter<DeviceViewHolder>() {

    /**
     * Callback handed unchanged to every DeviceViewHolder; the adapter never calls it itself.
     */
    interface CounterRequestListener {
        fun onDataChangeRequested(device: Device)
    }

    fun setEditable(editable: Boolean) {
        this.editable = editable
    }

    fun setItems(items: ArrayList<Device>?) {
        this.items = items
    }

    override fun getItemCount(): Int {
        // A null list counts as empty, so no rows are bound.
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        return DeviceViewHolder(
            counterDataChangeRequest,
            editable,
            LayoutInflater.from(parent.context).inflate(R.layout.device_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        // Copying the flag on each bind lets setEditable reach holders that were created under an
        // older flag.
        holder.counterBlocked = editable
        holder.bind(items?.get(position))
    }
}
