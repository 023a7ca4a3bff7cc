/*
 * Links this device to an account with a six-digit code, or goes straight to PlayerActivity when
 * TokenStore already reports a login. onCreate checks the store first and only inflates the layout
 * when no login exists. It then shows the ANDROID_ID and wires the Wi-Fi and link buttons. The
 * link button checks the code and calls linkDeviceWithCode. That method runs in lifecycleScope: it
 * checks connectivity, registers the device, then fetches status and saves its token, username and
 * name before opening the player.
 */
package com.zennerel.firestick.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zennerel.firestick.TokenStore
import com.zennerel.firestick.api.RegisterBody
import com.zennerel.firestick.api.RetrofitClient
import com.zennerel.firestick.databinding.ActivityLoginBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    /**
     * Assigned first thing in onCreate, before any branch, so every later method can read it.
     */
    lateinit var store: TokenStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        store = TokenStore(this)
        
        // Si ya armamos el dispositivo, saltar directo al PlayerActivity
        if (store.isLoggedIn) {
            startPlayer()
            // Returning here leaves binding uninitialized, so no method that touches binding may
            // run on this path.
            return
        }
        
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Mantener pantalla encendida
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Mostrar ID del Dispositivo (ANDROID_ID)
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        binding.txtDeviceId.text = "ID Dispositivo: $deviceId"

        // Botón de Wi-Fi
        binding.btnWifi.setOnClickListener {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }

        // Botón principal de vinculación con código
        binding.btnLinkDevice.setOnClickListener {
            val code = binding.inputAccountCode.text.toString().trim()
            // Only the trimmed length is checked, not the characters: " 12345 " trims to five
            // characters and is rejected, while any six letters pass.
            if (code.length != 6) {
                Toast.makeText(this, "Por favor ingrese un código de 6 dígitos válido", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            linkDeviceWithCode(deviceId, code)
        }

        // Animar logo al inicio
        animateLogo()
    }

    private fun animateLogo() {
        // The start state is set before animating, so the logo fades from 0 to 1 alpha and grows
        // from 0.8 to 1 scale over 1200 ms.
        binding.imgLogo.alpha = 0f
        binding.imgLogo.scaleX = 0.8f
        binding.imgLogo.scaleY = 0.8f
        binding.imgLogo.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(1200)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23 and later, only a Wi-Fi or Ethernet transport counts as online, so a
        // cellular-only network returns false. Older versions accept any connected active network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val nw = cm.activeNetwork ?: return false
            val actNw = cm.getNetworkCapabilities(nw) ?: return false
            return actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            val nwInfo = cm.activeNetworkInfo
            return nwInfo != null && nwInfo.isConnected
        }
    }

    private fun linkDeviceWithCode(deviceId: String, accountCode: String) {
        lifecycleScope.launch {
            // Returns before the controls are disabled, so the user can fix the network and press
            // the link button again.
            if (!isOnline()) {
                binding.txtStatus.text = "Sin conexión a internet"
                binding.btnWifi.visibility = View.VISIBLE
                return@launch
            }

            // The controls stay disabled while requests run. Only the failure branches re-enable
            // them, because success leaves this screen.
            binding.btnWifi.visibility = View.GONE
            binding.progress.visibility = View.VISIBLE
            binding.btnLinkDevice.isEnabled = false
            binding.inputAccountCode.isEnabled = false
            binding.txtStatus.text = "Vinculando con la cuenta $accountCode..."

            try {
                // 1. Registrar dispositivo enviando el código de 6 dígitos para asociarlo
                withContext(Dispatchers.IO) {
                    val api = RetrofitClient.get(store.backendUrl)
                    val body = RegisterBody(
                        device_id = deviceId,
                        model = Build.MODEL,
                        name = "Dispositivo (${Build.MODEL})",
                        account_code = accountCode
                    )
                    api.register(body)
                }
                Log.i("Provisioning", "Registro con código exitoso")
            } catch (e: Exception) {
                // A registration failure is only logged and the flow continues, so a device that
                // is already registered can still fetch its credentials.
                Log.e("Provisioning", "Error de registro: ${e.message}")
            }

            // 2. Consultar el status para descargar el Token generado
            try {
                binding.txtStatus.text = "Obteniendo credenciales..."
                // The request runs on the IO dispatcher and its result returns to the main thread,
                // where the store and views are updated.
                val resp = withContext(Dispatchers.IO) {
                    val api = RetrofitClient.get(store.backendUrl)
                    api.checkStatus(deviceId)
                }

                // ¡Éxito! Guardamos credenciales en el almacén
                store.token = resp.token
                store.username = resp.tv.username
                store.deviceName = resp.tv.name

                binding.txtStatus.text = "¡Dispositivo Activado con Éxito!"
                // Keeps the success message visible for one second. This is a suspension, so it is
                // cancelled if the activity is destroyed first.
                delay(1000)

                // Transición automática a la reproductora
                startPlayer()
            } catch (e: HttpException) {
                binding.progress.visibility = View.GONE
                binding.btnLinkDevice.isEnabled = true
                binding.inputAccountCode.isEnabled = true
                // A 404 means the code or device was not found. Any other HTTP status is shown as
                // its number, for example "Error del servidor: 500".
                if (e.code() == 404) {
                    binding.txtStatus.text = "Código o Dispositivo no encontrado.\nVerifique su código de 6 dígitos."
                } else {
                    binding.txtStatus.text = "Error del servidor: ${e.code()}"
                }
            } catch (e: Exception) {
                // Any other failure, such as a network error, restores the controls the same way.
                binding.progress.visibility = View.GONE
                binding.btnLinkDevice.isEnabled = true
                binding.inputAccountCode.isEnabled = true
                binding.txtStatus.text = "Error de conexión: ${e.message}"
            }
        }
    }

    private fun startPlayer() {
        startActivity(Intent(this, PlayerActivity::class.java))
        // finish removes this screen from the back stack, so pressing Back in the player does not
        // return to the login screen.
        finish()
    }
}
