package co.telrimex.jalbevan_flutter

import java.util.Calendar

fun l(text: String){
  // Prefixes each line with milliseconds since the epoch.
  val timestamp = Calendar.getInstance().timeInMillis
  println("$timestamp JalbevanFlutterPlugin: $text")
}
