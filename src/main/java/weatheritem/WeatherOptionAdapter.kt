package weatheritem

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * The weather options of the report dialog as a grid of icons with labels; the picked one is shown
 * at full strength, the others dimmed. A click is handed to the listener.
 */
class WeatherOptionAdapter(private val items: List<WeatherOption>) :
    RecyclerView.Adapter<WeatherOptionAdapter.ViewHolder>() {
    private var onItemClick: ((WeatherOption) -> Unit)? = null

    fun setOnItemClickListener(listener: (WeatherOption) -> Unit) {
        onItemClick = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.report_weather_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.icon.setImageResource(item.getIconId())
        holder.label.text = item.getLabel()
        holder.itemView.alpha = if (item.isSelected || items.none { it.isSelected }) 1f else 0.5f
        holder.itemView.isSelected = item.isSelected
        holder.itemView.setOnClickListener { onItemClick?.invoke(item) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val label: TextView = view.findViewById(R.id.label)
    }
}
