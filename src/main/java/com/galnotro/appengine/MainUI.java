/*
 * Runs the MIDlet's user interface for scanning nearby Bluetooth devices and sending them template
 * messages, vCards or an app link, along with settings, statistics and license screens. startApp
 * reads the saved settings and builds every localized screen through buildUi. It then starts the
 * Bluetooth engine, whose events reach handleEvent; the screen updates run on the display thread
 * through callSerially with refreshTask (device rows) and reformatTask (message rows). User input
 * arrives in commandAction and itemStateChanged, which route by source screen and by command
 * label. The routing uses shared state: the devices array, the selected device, the pending send
 * action and the cached message texts. Every user-visible string is picked from a per-language
 * array by languageIndex. Saving settings calls buildUi again, which replaces every screen and
 * command object.
 */
package com.galnotro.appengine;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.rms.RecordStoreException;

import unnamed.AppContext;
import unnamed.BluetoothEngine;
import unnamed.CommandDescriptor;
import unnamed.DataStore;
import unnamed.DeviceInfo;
import unnamed.EventDispatcher;
import unnamed.ImageLoader;
import unnamed.LicenseManager;
import unnamed.MenuDescriptor;
import unnamed.MenuEntry;
import unnamed.MenuScreen;
import unnamed.MessageHeader;
import unnamed.MessageRepository;
import unnamed.PremiumSms;
import unnamed.Profile;
import unnamed.ProfileAttribute;
import unnamed.ProfileRecord;
import unnamed.ResourceReader;
import unnamed.SoundPlayer;
import unnamed.StatisticsStore;
import unnamed.UpdateLauncher;

public class MainUI extends MIDlet implements CommandListener, ItemStateListener{

    /**
     * Last row index read from deviceList, used as an index into devices by updateSelectedDevice
     * and deleteCurrentDevice.
     */
    public volatile int currentIndex;
    public volatile MenuScreen deviceList;
    /**
     * Set by event 14 when the engine is shut down for a security error; while true, a Cancel
     * press no longer reaches engine.cancelSend.
     */
    public volatile boolean btDisabled;
    /**
     * Interactive gauge from 0 to 10 on the settings form; its value is both the player volume and
     * the volume saved to the store.
     */
    public Gauge volumeGauge;
    public ChoiceGroup languageChoice;
    /**
     * Purchase options; the rows are matched by their text in itemStateChanged, so row labels and
     * price labels must stay in step.
     */
    public ChoiceGroup buyChoice;
    public ChoiceGroup countryChoice;
    public Form settingsForm;
    public Form licenseForm;
    public Form deleteAllForm;
    public Form deleteForm;
    public Form deleteConfirmForm;
    public Form buyForm;
    public Command exitCommand;
    public Command saveCommand;
    public Command backCommand;
    public Command selectCommand;
    public Command okCommand;
    public Command cancelCommand;
    public Command showLogCommand;
    public Command confirmCommand;
    public Command buyCommand;
    public Command retrieveKeyCommand;
    /**
     * Numeric field seeded from interval; saveSettings copies its text back into interval.
     */
    public TextField intervalField;  
    /**
     * Index into every label array: 0 English, 1 French, 2 Italian, following the order of the
     * language choices. It is loaded from the store in startApp and changed only by saveSettings.
     */
    private int languageIndex = 0;
    /**
     * 1 is set when templates are opened from the main list and 2 when a send is started from the
     * device list; reformatTask resolves message fields only when it is 2.
     */
    public int mode; // Message menu display mode: send mode or options mode
    public Form languageForm;
    public Form countryForm;
    public ChoiceGroup vibrateChoice;
    /**
     * First-start picker on languageForm; choosing an item moves on to countryForm.
     */
    public ChoiceGroup languagePicker;
    /**
     * First-start picker on countryForm; choosing an item saves the settings as a first launch.
     */
    public ChoiceGroup countryPicker;
    public MenuScreen mainList;
    public TextBox messageInput;
    public TextBox editBox;
    /**
     * Every text change calls validatePin through itemStateChanged.
     */
    public TextField pinField; // activation key
    public Alert warningAlert;
    /**
     * Single alert reused for both the sending progress and the send result, so its type, text,
     * indicator and commands are reset each time.
     */
    public Alert statusAlert;
    public Gauge indicatorGauge;
    public MenuScreen messageList;
    public MenuScreen statisticsList;
    public Display display;
    /**
     * Rebuilds deviceList from the store; it is queued with callSerially after each engine device
     * event and after each delete.
     */
    public Runnable refreshTask;
    /**
     * Rebuilds messageList and the messages cache from the store; it is queued by refreshDisplay.
     */
    public Runnable reformatTask;
    /**
     * True right after startApp and cleared after each completed refresh; refreshTask remembers
     * the selected row only when it is false, so the first refresh after a start restores no
     * selection.
     */
    public volatile boolean ready;
    public SoundPlayer player;
    /**
     * Snapshot of known devices, replaced as a whole by refreshTask and deleteCurrentDevice; list
     * rows are built in the same order, so a row index is also an index here.
     */
    public volatile DeviceInfo[] devices;
    public DataStore store;
    public AppContext displayManager;
    public Profile profile;
    public BluetoothEngine engine;
    /**
     * Kept as text because it round-trips through a numeric TextField.
     */
    public String interval = "8";
    /**
     * 0 UK, 1 France, 2 other, in the order of countryChoice and countryPicker; 0 and 1 also index
     * the two price labels.
     */
    private int countryIndex = 0; // index for countryChoice
    public boolean vibrateOn;
    public volatile boolean soundEnabled;
    /**
     * Raw stored message texts in list order, kept because the list may show field-resolved text;
     * deletes and edits look up the stored text here by messageIndex.
     */
    public Vector messages;
    /**
     * Text of the selected list row, possibly with fields resolved; saveEditedMessage does nothing
     * while it is null.
     */
    public String currentMessage;
    public int messageIndex; // the index of the selected message in the message collection
    public int messageCount = 0;
    /**
     * Set by detectPlatform to 1 to 4 and used only for layout choices: spacer lines, an extra
     * newline, and which commands are added.
     */
    public int platform;
    public PremiumSms smsSender;
    /**
     * firstName, lastName and ownerNote come from loadProfile and are substituted into messages in
     * send mode.
     */
    public String firstName;
    public String lastName;
    public String ownerNote;
    public String phoneModel;
    public StatisticsStore statistics;
    /**
     * Kept in step with the store by hand: incremented on save, decremented on delete, and reset
     * from the store count on each reformat.
     */
    public int storedMessageCount = 0;
    public ImageLoader imageLoader;
    /**
     * Send target, refreshed from the list selection by updateSelectedDevice; sendSelectedMessage
     * clears it after a send unless a new message is being typed.
     */
    public volatile DeviceInfo selectedDevice = null;
    /**
     * True between newMessage and saveMessage; while set, sendSelectedMessage keeps selectedDevice
     * and pendingAction.
     */
    public boolean editingMessage = false;
    /**
     * 1 text message, 2 SMS, 3 vCard, 0 none; set by the device list commands and read by
     * sendSelectedMessage.
     */
    public int pendingAction;
    /**
     * Read from the store's first-start flag; when true, startup shows languageForm instead of
     * mainList.
     */
    public boolean startOnSettings = false; // start up on the language selection form
    /**
     * Option labels for the device row menus; the option id of each entry is its array index, from
     * 0 to 4 for the send sets.
     */
    public String[] sendMenuItems;
    public String[] deleteMenuItems;
    public String[] sendMenuItems2;
    public String[] deleteMenuItems2;    
    /**
     * Each label array below holds one entry per language position and is always read at
     * languageIndex.
     */
    private static final String[] databaseErrorMessages;
    private static final String[] sendCancelledMessages;
    private static final String[] buyKeyMessages;
    private static final String[] sendFailedMessages;
    private static final String[] sendSuccessMessages;
    private static final String[] musicErrorMessages;
    private static final String[] bluetoothDisabledMessages;
    private static final String[] languageLabels;
    private static final String[] securityErrorMessages;
    private static final String[] resourceErrorMessages;
    private static final String[] vibrateLabels;
    private static final String[] onLabels;
    private static final String[] offLabels;
    private static final String[] soundsVolumeLabels;
    private static final String[] whoIsInLabels;
    private static final String[] parametersLabels;
    private static final String[] profileLabels;
    private static final String[] exitLabels;
    private static final String[] messageLabels;
    private static final String[] showProfileLabels;
    private static final String[] deleteItemLabels;
    private static final String[] sendMsgLabels;
    private static final String[] okLabels;
    private static final String[] websiteLabels;
    private static final String[] aboutLabels;
    private static final String[] helpLabels;
    private static final String[] statisticsLabels;
    private static final String[] templateLabels;
    private static final String[] buyOnlineLabels;
    private static final String[] purchaseThanksMessages; 
    private static final String[] countryLabels;
    private static final String[] licenseLabels;
    private static final String[] trialLabels;
    private static final String[] activeLabels;
    private static final String[] expiredLabels;
    private static final String[] expirationLabels;
    private static final String[] licenseKeyLabels;
    /**
     * Labels for selectCommand; the Select option in the message list is matched against
     * selectCommandLabels instead.
     */
    private static final String[] selectButtonLabels = {"Select", "Sélectionner", "Seleziona", "CN"}; 
    private static final String[] enterKeyLabels;
    private static final String[] deleteAllLabels;
    private static final String[] backLabels;
    private static final String[] showLogLabels;
    private static final String[] clearLogLabels;
    private static final String[] selectCommandLabels;
    private static final String[] licenseMenuLabels;
    private static final String[] orderNumberLabels;
    private static final String[] newMessageLabels;
    private static final String[] deleteLabels;
    private static final String[] sendLabels;
    private static final String[] changeLabels;
    private static final String[] deleteAllPrompts;
    private static final String[] deleteConfirmPrompts;
    private static final String[] cancelLabels;
    private static final String[] sendSmsLabels;
    private static final String[] otherLabels;
    private static final String[] soundConflictMessages;
    private static final String[] soundConflictTitles;
    private static final String[] expiredVersionMessages;
    private static final String[] sendingLabels;
    private static final String[] warningLabels;
    private static final String[] resetLabels;
    private static final String[] detectedLabels;
    private static final String[] activationKeyPrompts;
    private static final String[] updateLabels;
    private static final String[] sendAppLabels;
    private static final String[] sendAppCountLabels;
    private static final String[] smsCancelledMessages;
    private static final String[] premiumActivatedMessages;
    private static final String[] buyLabels;
    private static final String[] retrieveKeyLabels;
    private static final String[] sendVcfLabels;
    private static final String[] activityLabels;
    private static final String[] monthlyPriceGbpLabels;
    private static final String[] monthlyPriceEuroLabels;
    private static final String[] wrongKeyMessages;
    private static final String[] cancellingLabels;
    private static final String[] buyLicenseLabels;
    private static final String[] sendCountLabels;
    private static final String[] sendVcfCountLabels;
    
    static {
        // Each array lists the English, French and Italian text, then a fourth entry; only indexes
        // 0 to 2 are reachable from the language choices.
        selectCommandLabels = new String[] {"Select", "Sélectionner", "Seleziona", "CN"};
        profileLabels = new String[] {"Profile", "Profil", "Profile", "CN"};        
        exitLabels = new String[] {"Exit", "Sortir", "Chiudi", "CN"};
        cancelLabels = new String[] {"Cancel", "Annuler", "Annull.", "CN"};
        okLabels = new String[] {"OK", "OK", "OK", "CN"};
        vibrateLabels = new String[] {"Vibrate", "Vibreur", "Vibrazione", "CN"};
        onLabels = new String[] {"On", "Allumé", "Disattiva", "CN"};
        offLabels = new String[] {"Off", "Eteint", "Spento", "CN"};
        soundsVolumeLabels = new String[] {"Sounds volume", "Volume sons", "Toni Suoni", "CN"};
        whoIsInLabels = new String[] {"Who's in?", "Qui est là ?", "Vediamo chi é!", "CN"};
        parametersLabels = new String[] {"Parameters", "Paramètres", "Parametri", "CN"};
        licenseLabels = new String[] {"License:", "Licence:", "Lizencia:", "License:"};
        licenseMenuLabels = new String[] {"License...", "Licence...", "Lizencia...", "License..."};
        trialLabels = new String[] {"trial.", "période d'essai.", "prova.", "trial."};
        activeLabels = new String[] {"active...", "active...", "attivo...", "active..."};
        expiredLabels = new String[] {"expired!", "exprirée!", "scaduto!", "expired!"};
        expirationLabels = new String[] {"Expiration: ", "Expiration : ", "Scadenza: ", "Expiration: "};
        buyKeyMessages = new String[] {"Buy an activation key on www.bluemingle.example.\nYour order number:", "Achetez une clé d'activation sur www.bluemingle.example.\nNuméro de commande:", "Acquista una chiave di attivazione su www.bluemingle.example.\nNumero d'ordine:", "CN"}; 
        licenseKeyLabels = new String[] {"License Key:", "Insérer la clé d'activation", "Chiave della licenza", "CN"};
        activationKeyPrompts = new String[] {"Please, enter an activation key.", "Entrer une clé d'activation, svp.", "Please, enter an activation key.", "CN"};
        premiumActivatedMessages = new String[] {"BlueMingle Premium activated. Congratulations! Restart the software Please.", "Licence activée. Félicitations ! Merci de redémarrer BlueMingle.", "BlueMingle Premium attivato. Complimenti! Restart the software Please.", "CN"};
        wrongKeyMessages = new String[] {"Wrong Activation Key.", "Clé d'activation invalide.", "Chiave di attivazione non valida.", "CN"};
        sendSmsLabels = new String[] {"Send SMS", "Envoi SMS", "IT", "CN"};
        sendMsgLabels = new String[] {"Send msg", "Message", "Messaggio…", "CN"};
        sendVcfLabels = new String[] {"Send message.vcf", "Envoi msg vcard", "Messaggio .vcf", "CN"};
        sendAppLabels = new String[] {"Send BlueMingle", "Envoi BlueMingle", "Invia BlueMingle", "CN"};        
        showProfileLabels = new String[] {"Show Profile", "Montrer Profil", "IT", "CN"};
        deleteItemLabels = new String[] {"Delete", "Supprimer", "cancella", "CN"};
        deleteAllLabels = new String[] {"Delete all", "Supprimer tous", "Cancella tutti", "CN"};
        backLabels = new String[] {"Back", "Retour", "Indietro", "CN"};
        showLogLabels = new String[] {"Show Log", "Affichage du journal", "Show Log", "CN"};
        clearLogLabels = new String[] {"Clear Log", "nettoyer le journal", "clear log", "CN"};
        newMessageLabels = new String[] {"New Message", "Nouv. Message", "Nuovo messaggio", "CN"};
        sendLabels = new String[] {"Send", "Envoyer", "Invia", "CN"};
        deleteLabels = new String[] {"Delete", "Supprimer", "Cancella", "CN"};
        changeLabels = new String[] {"Change", "Modifier", "Modifica", "CN"};
        templateLabels = new String[] {"Template Messages", "Messages-types", "Messaggi tipo", "CN"};
        aboutLabels = new String[] {"About", "A propos…", "Informazioni su…", "CN"};
        helpLabels = new String[] {"Help", "Aide", "Aiuto", "Ayuda", "RU", "CN"};
        bluetoothDisabledMessages = new String[] {"Bluetooth is not enabled, please start Bluetooth in the Settings menu then restart BlueMingle", "Bluetooth n'est pas activé. Veuillez l'activer et redémarrer BlueMingle", "Bluetooth is not enabled, please start Bluetooth in the Settings menu then restart BlueMingle", "CN"};
        websiteLabels = new String[] {"www.bluemingle.example","www.bluemingle-fr.example","www.bluemingle-it.example", "CN"};
        languageLabels = new String[] {"Language", "Langue", "Lingua", "CN"};
        securityErrorMessages = new String[] {"Security error: Bluetooth connections not allowed. To adjust the application's security settings, please refer to the manual", "Erreur de sécurité: les connections Bluetooth ne sont pas authorisées. Veuillez consulter le guide de l'usager pour ajuster les paramètres de sécurité.", "Security error: Bluetooth connections not allowed. To adjust the application's security settings, please refer to the manual", "CN"};
        sendCancelledMessages = new String[] {"Sending Cancelled", "Envoi annulé", "Annullata", "CN"};
        sendFailedMessages = new String[] {"Sending Failed", "Echec de l'envoi", "Invio non riuscito", "CN"};
        sendSuccessMessages = new String[] {"Sending Successful", "Envoi réussi", "Inviato", "CN"};        
        databaseErrorMessages = new String[] {"Unable to obtain and process messages from the database", "Erreur pour la lecture des messages de la base de données", "Unable to obtain and process messages from the database", "CN"};
        String[] bluetoothJammedMessages = {"Bluetooth Jammed. Please restart BlueMingle.", "Bluetooth est bloqué. Fermez et redémarrez BlueMingle SVP.", "Bluetooth é bloccata. Gentilmente, spegnete, poi riaccendete BlueMingle.", "CN"};
        cancellingLabels = new String[] {"Cancelling...", "Annulation...", "Annullare...", "CN"};
        resourceErrorMessages = new String[] {"Error loading resources. The JAR is possibly corrupted. Please reinstall and contact support if the issue is not resolved.", "Erreur sur le chargement de resources. Le fichier JAR pourrait être corrompu. SVP réinstaller.", "Error loading resources. The JAR is possibly corrupted. Please reinstall and contact support if the issue is not resolved.", "CN"};
        musicErrorMessages = new String[] {"Error loading music resources", "Erreur sur chargement de la musique", "Errore nel caricamento della musica alla risorsa", "CN"};
        soundConflictMessages = new String[] {"A conflict with the phone's media player was detected. The sound will be disabled.", "Un conflit avec le lecteur audio du téléphone est détecter. Le son sera désactivé.", "A conflict with the phone's media player was detected. The sound will be disabled.", "CN"};
        soundConflictTitles = new String[] {"Sound conflict", "Conflit sonore", "Sound conflict", "CN"};        
        expiredVersionMessages = new String[] {"Expired version. Download the latest release at www.bluemingle.example?", "Version expirée. Téléchargez la dernière version sur www.bluemingle.example ?", "Versione scaduta. Vuoi scaricare l'ultima versione su www.bluemingle.example?", "RU", "CN"};
        sendingLabels = new String[] {"Sending…", "Envoi en cours…", "Invio in corso…", "CN"};
        warningLabels = new String[] {"Warning", "Avertissement", "Avviso", "CN"};
        messageLabels = new String[] {"Message", "Message", "Messaggio", "CN"};
        resetLabels = new String[] {"Reset", "Effacer", "Reimposta", "CN"};
        sendCountLabels = new String[] {"Send message: ", "Envoi message : ", "Messaggi inviati: ", "CN"};
        sendVcfCountLabels = new String[] {"Send message .vcf: ", "Envoi contact : ", "Msg-contatto inviati: ", "CN"};
        activityLabels = new String[] {"Activity: ", "Activité : ", "Attività: ", "CN"};
        detectedLabels = new String[] {"Detected: ", "Détectés :  ", "Rilevati:", "CN"};
        statisticsLabels = new String[] {"Statistics", "Statistiques", "Statistiche", "CN"};
        countryLabels = new String[] {"Country", "Pays", "Paese", "Country"};
        monthlyPriceGbpLabels = new String[] {"1 month £1.50 SMS", "1 mois SMS 1,50£", "1.5£ sms 1 mese", "1 month £1.50 SMS"};
        monthlyPriceEuroLabels = new String[] {"1 month 1.50€ SMS", "1 mois SMS 1,50€", "1,5€ SMS 1 mese", "1 month 1.50€ SMS"};
        buyOnlineLabels = new String[] {"Buy online", "Achat Web", "Acquisto via internet", "Buy online"};
        enterKeyLabels = new String[] {"Enter activation key", "Saisir clé d'activation", "Inserisci la chiave di attivazione", "Enter activation key"};
        String[] activationKeyLabels = {"Activation key", "Saisir clé d'activation", "Activation key", "Activation key"};
        deleteAllPrompts = new String[] {"Delete all devices?", "Supprimer tous les appareils affichés?", "Are you sure to delete all devices?", "Are you sure to delete all devices?"};
        orderNumberLabels = new String[] {"Your order number:", "Numéro de commande:", "Numero d'ordine:", "CN"};
        purchaseThanksMessages = new String[] {"Thank you for purchasing BlueMingle! You are going to receive an activation key by SMS shortly.", "Merci d’avoir acheté BlueMingle! Vous allez recevoir une clé d’activation par SMS dans quelques instants.", "Grazie! Tra poco riceverai la chiave d'attivazione via SMS.", "CN"};
        smsCancelledMessages = new String[] {"Premium SMS cancelled by user.", "Envoi du SMS Premium annulé.", "SMS cancellato dall'utente.", "CN"}; 
        otherLabels = new String[] {"Other", "Autre", "Altro", "CN"};
        updateLabels = new String[] {"BlueMingle Update", "BlueMingle Update", "BlueMingle Update", "CN"};
        sendAppCountLabels = new String[] {"Send BlueMingle: ", "Envoi BlueMingle: ", "Invia BlueMingle: ", "CN"};
        buyLicenseLabels = new String[] {"Buy license", "Achat licence", "Compera la licenza", "CN"};
        buyLabels = new String[] {"Buy", "Acheter", "Compera", "CN"};
        retrieveKeyLabels = new String[] {"Retrieve license key", "Charger clé d'activation", "Caricare chiave della licenza", "CN"};
        deleteConfirmPrompts = new String[] {"Delete?", "Supprimer?", "Cancella?", "CN"};
    }

    /**
     * Repeats the field initializers; the real setup waits for startApp, because the display can
     * only be obtained there.
     */
    public MainUI() {
        countryIndex = 0;
        selectedDevice = null;
        pendingAction = 0;
        messageCount = 0;
        storedMessageCount = 0;
        interval = "8";
        editingMessage = false;
        startOnSettings = false;
    }

    public final void startApp() {
        // The display is handed to the shared AppContext, and this MIDlet to the EventDispatcher,
        // before anything that shows a screen or delivers engine events.
        display = Display.getDisplay(this);
        displayManager = AppContext.getInstance();
        displayManager.display = display;
        EventDispatcher.getInstance().midlet = this;
        store = new DataStore();
        // startApp runs again on resume: the engine of the previous start stops first.
        if (engine != null) {
            engine.shutdown();
        }
        engine = new BluetoothEngine();
        // Must run before buildUi, which lays out several forms by platform.
        detectPlatform();
        // Starts in send mode, so a reformat before any menu choice resolves fields.
        mode = 2;
        btDisabled = false;
        soundEnabled = true;
        statistics = StatisticsStore.getInstance();
        // An empty array gives refreshTask, deleteCurrentDevice and the loops a non-null object to
        // lock and scan before the first store read.
        devices = new DeviceInfo[0];
        ready = true; // the MIDlet is ready to receive data
        // Settings are read before buildUi because every label and every initial selection is
        // chosen from languageIndex and countryIndex.
        vibrateOn = store.isVibrateOn();
        languageIndex = store.getLanguage();
        countryIndex = store.getCountry();
        startOnSettings = store.isFirstStart();
        try {
            // A failure here is ignored; the resources keep whatever language they already had.
            store.resources.setLanguage(languageIndex);
        } catch (RecordStoreException rse) {
        } catch (IOException ioe) {
        }
        messages = new Vector();
        // Runs on the display thread through callSerially, so the list rebuild and the selection
        // restore happen between UI events.
        refreshTask = new Runnable() {

            // Clears and refills deviceList from devices, stopping at the first null slot so that
            // trailing empty slots add no rows.
            private void refreshDevices() {
                deviceList.clear();
                for (int i = 0; i < devices.length; i++) {
                    if (devices[i] == null) {
                        break;
                    }
                    String deviceName = devices[i].name;
                    // Unnamed devices are listed by their address, so rows stay in step with
                    // indexes in devices.
                    if (deviceName == null || deviceName.equals("")) {
                        deviceName = devices[i].getAddress();
                    }
                    int signalStrength = devices[i].signal;
                    boolean isPaired = devices[i].paired;
                    Image signalIcon = getIconImage(isPaired, signalStrength);
                    Image deviceImage = getDeviceImage(devices[i]);
                    // Paired devices get 16, or 17 when signal is 0; unpaired ones get 15, or 11
                    // when signal is 0. These styles match the device-menu entries from buildUi,
                    // so an unpaired device with signal 0 offers only the two delete options,
                    // while style 15 or 16 rows also offer the send options.
                    int rowStyle = isPaired ? (signalStrength == 0 ? 17 : 16) : (signalStrength == 0 ? 11 : 15);
                    deviceList.addItem(deviceName, deviceImage, null, signalIcon, rowStyle);
                    // Repaints after each added row, so rows appear as they are added.
                    deviceList.repaint();
                }// for
            }

            // Remembers the selected device by address rather than by index, because the store may
            // return the devices in a new order or with new entries.
            public void run() {
                String address = "";
                synchronized (devices) {
                    // get the address of the selected device 
                    if (!ready && deviceList.itemCount() > 0 && devices != null) {
                        int index = deviceList.selectedIndex;
                        address = devices[index].getAddress();
                    }
                    // obtain the new device list from the store
                    devices = store.getDevices();
                    // When the store has nothing, devices becomes empty and the method returns
                    // without rebuilding, so the old rows stay on screen and ready keeps its
                    // value.
                    if (devices == null) {
                        devices = new DeviceInfo[0];
                        return;
                    }
                    refreshDevices();
                    // select the previous device in the list
                    selectDeviceByAddress(address);
                }
                // Marks that one refresh has finished, which enables selection restore on the next
                // run.
                ready = false;
            }
        };
        reformatTask = new Runnable() {

            public void run() {
                // Queued runs can happen before buildUi has created messageList, or after the
                // store is gone; they do nothing then.
                if (messageList == null || messages == null || store == null) {
                    return;
                }
                boolean resolveFields = mode == 2; // resolve fields in messages only in send mode
                String displayText;
                // Takes the current device selection first, so the resolved texts use the right
                // device name.
                updateSelectedDevice();
                messageList.clear();
                messages.removeAllElements();
                String[] storedMessages = null;
                try {
                    // Any store failure becomes a RuntimeException carrying the localized database
                    // error text.
                    messageCount = store.getMessageCount();
                    storedMessages = store.getMessages(); // handle possible store IO exception
                } catch (Exception rse) {
                    throw new RuntimeException(databaseErrorMessages[languageIndex]);
                }
                try {
                    if (storedMessages != null) {
                        for (int i = 0; i < storedMessages.length; i++) {
                            // The raw text goes into the cache whatever is displayed, so messages
                            // and the list rows share indexes.
                            messages.addElement(storedMessages[i]);
                            // Fields are resolved only in send mode and only once a phone model
                            // and a target device are known; otherwise the raw template is shown.
                            displayText = (resolveFields && phoneModel != null && selectedDevice != null) ? 
                                    ResourceReader.formatMessage(storedMessages[i],
                                            phoneModel, selectedDevice.name, firstName, lastName, ownerNote) : storedMessages[i];
                            // Style 13 matches the message entry registered in buildMessageMenu,
                            // which supplies the Change and Delete options.
                            messageList.addItem(displayText, null, null, null, 13);
                        } // for
                        storedMessageCount = messageCount;
                        // Keeps the previous selection when its index still fits in the new list;
                        // otherwise the index falls back to 0, for example after deleting the last
                        // row.
                        if (messageIndex < messageList.itemCount() && messageIndex >= 0 && messageList.itemCount() > 0) {
                            messageList.selectItem(messageIndex, true, false);
                        } else {
                            messageIndex = 0;
                        }
                    } else {
                        messageIndex = 0;
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Error occured on reformatting message strings for display");
                }
            }
        };
        // The license state is loaded before buildUi, because the license form text and the buy
        // options are built from it.
        LicenseManager.getInstance().load();
        buildUi();
        try {
            smsSender = new PremiumSms();
            // On resume the previous player is closed before a new one is created.
            if (player != null) {
                player.close();
            }
            player = new SoundPlayer();
            LicenseManager licenseManager = LicenseManager.getInstance();
            // An expired version stops startup here: the engine is never started, and only the
            // download alert over mainList remains.
            if (licenseManager.isVersionExpired()) {
                showDownloadError();
                return;
            }
            // Without Bluetooth, startup stops at the error alert, whose only command exits the
            // app.
            if (!BluetoothEngine.isBluetoothOn()) {
                showErrorAlert(bluetoothDisabledMessages[languageIndex]);
                return;
            }
            // The profile must be loaded before any send-mode reformat, since it fills firstName,
            // lastName, ownerNote and phoneModel.
            loadProfile();
            int soundLevel = store.getVolume();
            volumeGauge.setValue(soundLevel);
            // check for player conflict
            boolean soundEnabledTemp = true;
            try {
                // If the player cannot initialise, a conflict with another media user is assumed;
                // sound is turned off and startup continues.
                player.init();
            } catch (MediaException me) {
                soundEnabledTemp = false;
            }
            // The volume is applied even when init failed.
            player.setVolume(soundLevel);
            if (!soundEnabledTemp) {
                Alert softwareConflictAlert = new Alert(soundConflictTitles[languageIndex]);
                softwareConflictAlert.setString(soundConflictMessages[languageIndex]);
                softwareConflictAlert.setTimeout(Alert.FOREVER);
                // The alert is shown over the start screen (the language picker on first start) so
                // dismissing it lands there.
                displayManager.show(startOnSettings ? (Displayable) languageForm : mainList, softwareConflictAlert);
                soundEnabled = false;
            }
            // start Bluetooth
            engine.start();
            if (startOnSettings) {
                showScreen(languageForm);
            } else {
                showScreen(mainList);
            }
        } catch (MediaException audioEx) {
            showErrorAlert(musicErrorMessages[languageIndex]);
        } catch (IOException e) {
            showErrorAlert(resourceErrorMessages[languageIndex]);
        } catch (Exception fatalException) {
            showErrorAlert(fatalException.toString());
        }
    }

    public final void pauseApp() {
        // Clears the current screen on pause; a later startApp rebuilds everything.
        Display.getDisplay(this).setCurrent(null);
    }

    /**
     * All cleanup shares one try block, so a failure in an earlier close skips the later ones;
     * notifyDestroyed runs in every case.
     */
    public final void destroyApp(boolean unconditional) {
        try {
            store.close();
            engine.shutdown();
            player.close();
        } catch (Exception e) {
        }
        notifyDestroyed();
    }

    /**
     * Maps the platform property to a layout group by substring: a value that starts with the
     * first name gives 1, any of the next five names gives 2 (for example one containing W800),
     * any of the four after gives 3, and anything else gives 4.
     */
    public final void detectPlatform() {
        String platformString = System.getProperty("microedition.platform");
        if (platformString.startsWith("Nokia6230")) {
            platform = 1;
        } else if ((platformString.indexOf("K750") >= 0) || (platformString.indexOf("W800") >= 0) || (platformString.indexOf("K600") >= 0) || (platformString.indexOf("V600") >= 0) || (platformString.indexOf("Z520") >= 0))
        {
            platform = 2;
        } else if ((platformString.indexOf("W600") >= 0) || (platformString.indexOf("W550") >= 0) || (platformString.indexOf("W900") >= 0) || (platformString.indexOf("W810") >= 0))
        {
            platform = 3;
        } else {
            platform = 4;
        }
    }

    /**
     * The second pair of arrays duplicates the first so that each of the four device-row styles
     * gets its own option set. In the send sets, index 0 is message, 1 vCard, 2 app link, 3 delete
     * and 4 delete all.
     */
    private void initMenus() {
        deleteMenuItems = new String[]{deleteItemLabels[languageIndex],
            deleteAllLabels[languageIndex]};
        sendMenuItems = new String[]{sendMsgLabels[languageIndex],
            sendVcfLabels[languageIndex], sendAppLabels[languageIndex],
            deleteItemLabels[languageIndex], deleteAllLabels[languageIndex]};
        deleteMenuItems2 = new String[]{deleteItemLabels[languageIndex],
            deleteAllLabels[languageIndex]};
        sendMenuItems2 = new String[]{sendMsgLabels[languageIndex],
            sendVcfLabels[languageIndex], sendAppLabels[languageIndex],
            deleteItemLabels[languageIndex], deleteAllLabels[languageIndex]};
    }

    /**
     * Creates every screen, command and menu descriptor from scratch for the current languageIndex
     * and platform. It runs at startup and after each settings save, so screen and command
     * references taken before a call no longer match the new ones.
     */
    public final void buildUi() {
        initMenus();
        // Clears the display manager's state before new screens are shown.
        displayManager.reset();
        volumeGauge = new Gauge(soundsVolumeLabels[languageIndex], true, 10, 0);
        vibrateChoice = new ChoiceGroup(vibrateLabels[languageIndex],
                ChoiceGroup.EXCLUSIVE);
        // Index 0 is On and 1 is Off; saveSettings decides vibration by comparing the selected
        // text with the On label.
        vibrateChoice.append(onLabels[languageIndex], null);
        vibrateChoice.append(offLabels[languageIndex], null);
        settingsForm = new Form(parametersLabels[languageIndex]);
        settingsForm.append(volumeGauge);
        // On platform 1, empty StringItems add spacing between the settings items.
        if (platform == 1) {
            settingsForm.append(new StringItem("", "\n"));
        }
        settingsForm.append(vibrateChoice);
        if (platform == 1) {
            settingsForm.append(new StringItem("", "\n"));
        }
        languageChoice = new ChoiceGroup(languageLabels[languageIndex],
                ChoiceGroup.EXCLUSIVE);
        // The images are looked up by key in the store; the same three keys are reused for the
        // country flags below.
        languageChoice.append(" English", store.getImage("20"));
        languageChoice.append(" Français", store.getImage("21"));
        languageChoice.append(" Italiano", store.getImage("22"));
        // The language choice starts on the current language, so saving without a change keeps it.
        languageChoice.setSelectedIndex(languageIndex, true);
        Font flagFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        languageChoice.setFont(0, flagFont);
        languageChoice.setFont(1, flagFont);
        languageChoice.setFont(2, flagFont);
        settingsForm.append(languageChoice);
        if (platform == 1) {
            settingsForm.append(new StringItem("", "\n"));
        }
        countryChoice = new ChoiceGroup(countryLabels[languageIndex],
                ChoiceGroup.EXCLUSIVE);
        countryChoice.append(" UK", store.getImage("20"));
        countryChoice.append(" France", store.getImage("21"));
        countryChoice.append(" " + otherLabels[languageIndex] , null);
        countryChoice.setSelectedIndex(countryIndex, true);
        settingsForm.append(countryChoice);
        // Not appended to any form here; it holds the interval text that saveSettings reads back.
        intervalField = new TextField("Interval", interval, 10, TextField.NUMERIC);
        licenseForm = new Form(licenseMenuLabels[languageIndex]);
        String expirationDate = null;
        String licenseStatus;
        StringBuffer dateBuffer;
        String novaltyLicenseText;
        // Builds the status text: a licensed copy shows the active label and its expiry date, a
        // trial shows the trial label and the trial end date, and otherwise only the expired label
        // is shown.
        if (LicenseManager.getInstance().isLicensed()) {
            expirationDate = formatDate(LicenseManager.getInstance().getExpiryDate());
            novaltyLicenseText = licenseLabels[languageIndex] + " "
                    + activeLabels[languageIndex] + "\n";
            dateBuffer = new StringBuffer(novaltyLicenseText);
            dateBuffer.append(expirationLabels[languageIndex]);
            licenseStatus = dateBuffer.append(expirationDate).toString();
        } else if (LicenseManager.getInstance().isTrial()) {
            expirationDate = formatDate(LicenseManager.getInstance().getTrialEndDate());
            novaltyLicenseText = licenseLabels[languageIndex] + " "
                    + trialLabels[languageIndex] + "\n";
            dateBuffer = new StringBuffer(novaltyLicenseText);
            dateBuffer.append(expirationLabels[languageIndex]);
            licenseStatus = dateBuffer.append(expirationDate).toString();
        } else {
            licenseStatus = expiredLabels[languageIndex] + "\n";
        }
        pinField = new TextField(licenseKeyLabels[languageIndex], "", 30,
                TextField.ANY);
        // Platform 2 gets an extra trailing newline after the status text.
        licenseStatus = (platform == 2 ? licenseStatus + "\n": licenseStatus);
        licenseForm.append(licenseStatus);
        licenseForm.append(orderNumberLabels[languageIndex] + LicenseManager.getInstance().getOrderNumber());
        licenseForm.append(pinField);
        buyForm = new Form(buyLicenseLabels[languageIndex]);
        // Index 0 is the GBP price and 1 the euro price, matching countryIndex 0 (UK) and 1
        // (France).
        String[] kongposPriceTable = {monthlyPriceGbpLabels[languageIndex],
            monthlyPriceEuroLabels[languageIndex]};
        buyChoice = new ChoiceGroup(buyLicenseLabels[languageIndex],
                ChoiceGroup.EXCLUSIVE);
        buyChoice.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
        // UK and France get a price row labelled with their country; any other country gets only
        // the buy-online row.
        if (countryIndex == 0) {
            buyChoice.setLabel(buyLicenseLabels[languageIndex] + '\n'
                    + countryLabels[languageIndex] + ": " + "UK");
            buyChoice.append(kongposPriceTable[countryIndex], null);
        } else if (countryIndex == 1) {
            buyChoice.setLabel(buyLicenseLabels[languageIndex] + '\n'
                    + countryLabels[languageIndex] + ": " + "France");
            buyChoice.append(kongposPriceTable[countryIndex], null);
        }
        buyChoice.append(buyOnlineLabels[languageIndex], null);
        // The first row is selected, so a state change fires only when the user picks a different
        // row.
        buyChoice.setSelectedIndex(0, true);
        buyForm.append(buyChoice);
        // countryForm and languageForm are the first-start pickers, reached from startApp when the
        // first-start flag is set.
        countryForm = new Form("BlueMingle");
        countryPicker = new ChoiceGroup(countryLabels[languageIndex],
                ChoiceGroup.EXCLUSIVE);
        countryPicker.setLayout(ChoiceGroup.LAYOUT_2 | ChoiceGroup.LAYOUT_EXPAND);
        countryPicker.append("UK", store.getImage("20"));
        countryPicker.append("France", store.getImage("21"));
        countryPicker.append(otherLabels[languageIndex], null);
        countryPicker.setSelectedIndex(countryIndex, true);
        countryForm.append(countryPicker);
        languageForm = new Form("BlueMingle");
        languagePicker = new ChoiceGroup(languageLabels[languageIndex],
                ChoiceGroup.EXCLUSIVE);
        languagePicker.setLayout(ChoiceGroup.LAYOUT_2 | ChoiceGroup.LAYOUT_EXPAND);
        languagePicker.append("English", store.getImage("20"));
        languagePicker.append("Français", store.getImage("21"));
        languagePicker.append("Italiano", store.getImage("22"));
        languagePicker.setSelectedIndex(languageIndex, true);
        languageForm.append(languagePicker);
        // Both text boxes accept at most 100 characters of any input.
        messageInput = new TextBox("BlueMingle", null, 100,
                TextField.ANY);
        editBox = new TextBox("BlueMingle", null, 100,
                TextField.ANY);
        statusAlert = new Alert(messageLabels[languageIndex],
                sendingLabels[languageIndex], null, AlertType.INFO);
        // A non-interactive, endlessly running gauge, used as the busy indicator while sending.
        indicatorGauge = new Gauge(null, false, Gauge.INDEFINITE,
                Gauge.CONTINUOUS_RUNNING);
        // The ids 001, 002 and 003 match the MenuDescriptors registered below, which supply each
        // screen's commands and options.
        deviceList = new MenuScreen(false, "001");
        deviceList.setTitle(whoIsInLabels[languageIndex]);
        deviceList.useDefault = false;
        messageList = new MenuScreen(true, "002");
        messageList.setTitle(templateLabels[languageIndex]);
        statisticsList = new MenuScreen(true, "003");
        statisticsList.setTitle(statisticsLabels[languageIndex]);
        warningAlert = new Alert(warningLabels[languageIndex]);
        deleteAllForm = new Form("");
        deleteAllForm.append(deleteAllPrompts[languageIndex]);
        deleteForm = new Form("");
        deleteForm.append(deleteConfirmPrompts[languageIndex]);
        deleteConfirmForm = new Form("");
        deleteConfirmForm.append(deleteConfirmPrompts[languageIndex]);
        // okCommand, saveCommand and confirmCommand share the OK label, so commandAction tells
        // them apart by source screen and object identity rather than by label.
        exitCommand = new Command(exitLabels[languageIndex], Command.CANCEL, 1);
        saveCommand = new Command(okLabels[languageIndex], Command.OK, 1);
        selectCommand = new Command(selectButtonLabels[languageIndex], Command.SCREEN, 1);
        okCommand = new Command(okLabels[languageIndex],
                Command.OK, 1);
        cancelCommand = new Command(cancelLabels[languageIndex],
                Command.CANCEL, 1);
        showLogCommand = new Command(showLogLabels[languageIndex], Command.SCREEN, 1);
        backCommand = new Command(backLabels[languageIndex], Command.BACK, 1);
        confirmCommand = new Command(okLabels[languageIndex], Command.OK, 1);
        buyCommand = new Command(buyLabels[languageIndex], Command.SCREEN, 1);
        retrieveKeyCommand = new Command(retrieveKeyLabels[languageIndex], Command.SCREEN, 1);
        // This MIDlet handles the commands and item changes of every screen built here;
        // MenuScreens take it through their commandHandler field.
        settingsForm.setCommandListener(this);
        messageInput.setCommandListener(this);
        editBox.setCommandListener(this);
        deviceList.commandHandler = this;
        messageList.commandHandler = this;
        warningAlert.setCommandListener(this);
        statisticsList.commandHandler = this;
        licenseForm.setCommandListener(this);
        licenseForm.setItemStateListener(this);
        countryForm.setCommandListener(this);
        countryForm.setItemStateListener(this);
        languageForm.setItemStateListener(this);
        languageForm.setCommandListener(this);
        buyForm.setCommandListener(this);
        buyForm.setItemStateListener(this);
        deleteAllForm.setCommandListener(this);
        licenseForm.setItemStateListener(this);
        deleteForm.setCommandListener(this);
        deleteConfirmForm.setCommandListener(this);
        // -------------------  Add commands ---------------------------
        settingsForm.addCommand(backCommand);
        messageInput.addCommand(okCommand);
        messageInput.addCommand(backCommand);
        editBox.addCommand(saveCommand);
        editBox.addCommand(backCommand);
        // Only platforms 1 and 4 get an OK command on the settings form; elsewhere Back alone
        // saves.
        if (platform == 1 || platform == 4) {
            settingsForm.addCommand(confirmCommand);
        }
        warningAlert.setType(AlertType.ERROR);
        warningAlert.setTimeout(Alert.FOREVER);
        // Startup's Bluetooth message is the default text; showErrorAlert overwrites it for other
        // errors.
        warningAlert.setString(bluetoothDisabledMessages[languageIndex]);
        warningAlert.addCommand(exitCommand);
        licenseForm.addCommand(backCommand);
        licenseForm.addCommand(buyCommand);
        licenseForm.addCommand(retrieveKeyCommand);
        buyForm.addCommand(backCommand);
        deleteAllForm.addCommand(confirmCommand);
        deleteAllForm.addCommand(cancelCommand);
        deleteForm.addCommand(confirmCommand);
        deleteForm.addCommand(cancelCommand);
        deleteConfirmForm.addCommand(confirmCommand);
        deleteConfirmForm.addCommand(cancelCommand);
        // Platform 2 gets no Select command on the pickers and relies on itemStateChanged, which
        // advances on any selection change.
        if (platform != 2) {
            languageForm.addCommand(selectCommand);
            countryForm.addCommand(selectCommand);
        }
        // The repository is cleared so that repeated buildUi calls do not add duplicate menus.
        MessageRepository repo = MessageRepository.getInstance();
        repo.reset();
        // Main menu 000: its options carry the license, update, about and help labels, which
        // commandAction matches as command labels.
        MenuDescriptor mainMenuDescriptor = new MenuDescriptor("000", "BlueMingle", 1);
        mainMenuDescriptor.addCommand(new CommandDescriptor(exitLabels[languageIndex],
                CommandDescriptor.BACK));
        mainMenuDescriptor.addCommand(new CommandDescriptor(okLabels[languageIndex],
                CommandDescriptor.MAIN));
        mainMenuDescriptor.addOption(new MessageHeader("Option00",
                "000", licenseMenuLabels[languageIndex]));
        mainMenuDescriptor.addOption(new MessageHeader("Option02",
                "000", updateLabels[languageIndex]));
        mainMenuDescriptor.addOption(new MessageHeader("Option01",
                "000", aboutLabels[languageIndex]));
        mainMenuDescriptor.addOption(new MessageHeader("Option02",
                "000", helpLabels[languageIndex]));
        // The four main rows; commandAction compares the selected row text with these labels, so
        // the labels are both the display text and the dispatch key.
        MenuEntry topLevel1 = new MenuEntry("000",
                "Line1", 12,
                whoIsInLabels[languageIndex], "15", null, null);
        MenuEntry topLevel2 = new MenuEntry("000",
                "Line2", 12,
                parametersLabels[languageIndex], "16", null, null);
        MenuEntry topLevel3 = new MenuEntry("000",
                "Line3", 12,
                statisticsLabels[languageIndex], "24", null, null);
        MenuEntry topLevel4 = new MenuEntry("000",
                "Line4", 12,
                templateLabels[languageIndex], "25", null, null);
        repo.addMenu(mainMenuDescriptor);
        repo.addEntry(topLevel1);
        repo.addEntry(topLevel2);
        repo.addEntry(topLevel3);
        repo.addEntry(topLevel4);
        MenuDescriptor deviceListDescriptor = new MenuDescriptor(
                "001", "BlueMingle", 1);
        deviceListDescriptor.addCommand(
                new CommandDescriptor(backLabels[languageIndex], CommandDescriptor.BACK));
        // One entry per device-row style (12, 11, 15, 17, 16); the options attached below decide
        // what each kind of row offers.
        MenuEntry[] tabItems = {
            new MenuEntry("001",
            "Option00", 12, ""),
            new MenuEntry("001",
            "Option01", 11,
            ""), new MenuEntry("001",
            "Option02", 15,
            ""), new MenuEntry("001",
            "Option03", 17,
            ""),
            new MenuEntry("001",
            "Option04", 16,
            "")
        };
        // Style 11 and 17 entries get the delete pair, and style 15 and 16 entries get the five
        // send-and-delete options, each tagged with its array index.
        for (int i = 0; i < deleteMenuItems.length; i++) {
            tabItems[1].addOption(new MessageHeader(Integer.toString(i),
                    "001", "", 11,
                    deleteMenuItems[i]));
        }
        for (int i = 0; i < sendMenuItems.length; i++) {
            tabItems[2].addOption(new MessageHeader(Integer.toString(i),
                    "001", "", 15, sendMenuItems[i]));
        }
        for (int i = 0; i < deleteMenuItems2.length; i++) {
            tabItems[3].addOption(new MessageHeader(Integer.toString(i),
                    "001", "", 17,
                    deleteMenuItems2[i]));
        }
        for (int i = 0; i < sendMenuItems2.length; i++) {
            tabItems[4].addOption(new MessageHeader(Integer.toString(i),
                    "001", "", 16,
                    sendMenuItems2[i]));
        }
        for (int i = 0; i < tabItems.length; i++) {
            repo.addEntry(tabItems[i]);
        }
        repo.addMenu(deviceListDescriptor);
        // The message menu starts in options mode, without a Send command.
        buildMessageMenu(false);
        // The device rows take their images from the loader, so it exists before the refresh is
        // queued: the refresh may run before this method returns.
        imageLoader = new ImageLoader(store);
        display.callSerially(refreshTask);
        // Statistics menu 003 offers Back and a Reset option, both handled in commandAction by
        // label.
        MenuDescriptor statisticsFormDescriptor = new MenuDescriptor(
                "003", "BlueMingle", 1);
        statisticsFormDescriptor.addCommand(
                new CommandDescriptor(backLabels[languageIndex], CommandDescriptor.BACK));
        statisticsFormDescriptor.addOption(
                new MessageHeader("Option05", "003",
                resetLabels[languageIndex]));
        repo.addMenu(statisticsFormDescriptor);
        // mainList is built from menu 000 in the repository, so that menu must be registered
        // before this call.
        mainList = imageLoader.createMenu("000", false);
        mainList.commandHandler = this;
        // Moves the stored vibrate, volume and country values into the new widgets.
        syncSettingsChoices();
    }

    /**
     * Re-registers message menu 002 and its style-13 entry. With selectable true (send mode) it
     * offers Send and Back, plus New Message, Change and Delete; with false it offers Back and
     * Change, plus New Message and Delete.
     */
    private void buildMessageMenu(boolean selectable) {
        MessageRepository repo = MessageRepository.getInstance();
        repo.removeMenu("002");
        MenuDescriptor messageListDescriptor = null;
        MenuEntry selection = null;
        if (selectable) {
            messageListDescriptor = new MenuDescriptor(
                    "002", "BlueMingle", 1);
            messageListDescriptor.addCommand(
                    new CommandDescriptor(sendLabels[languageIndex], CommandDescriptor.MAIN));
            messageListDescriptor.addCommand(
                    new CommandDescriptor(backLabels[languageIndex], CommandDescriptor.BACK));
            messageListDescriptor.addOption(
                    new MessageHeader("Opt3",
                    "002", "01", 13, newMessageLabels[languageIndex]));
            selection = new MenuEntry("002",
                    "01", 13, "");
            repo.removeEntry(selection);
            selection.addOption(
                    new MessageHeader("Opt1",
                    "002", "01",
                    13, changeLabels[languageIndex]));
            selection.addOption(
                    new MessageHeader("Opt2",
                    "002", "01", 13, deleteLabels[languageIndex]));
        } else {
            messageListDescriptor = new MenuDescriptor(
                    "002", "BlueMingle", 1);
            messageListDescriptor.addCommand(
                    new CommandDescriptor(backLabels[languageIndex], CommandDescriptor.BACK));
            messageListDescriptor.addCommand(
                    new CommandDescriptor(changeLabels[languageIndex], CommandDescriptor.MAIN));
            messageListDescriptor.addOption(
                    new MessageHeader("Opt3",
                    "002", "01", 13, newMessageLabels[languageIndex]));
            selection = new MenuEntry("002",
                    "01", 13, "");
            repo.removeEntry(selection);
            selection.addOption(
                    new MessageHeader("Opt2",
                    "002", "01", 13, deleteLabels[languageIndex]));
        }
        // The old menu and entry are removed right before the new ones are added, so a single copy
        // of each stays registered.
        repo.removeMenu("002");
        repo.removeEntry(selection);
        repo.addMenu(messageListDescriptor);
        repo.addEntry(selection);
    }

    /**
     * Copies the list selection into currentIndex and selectedDevice. An empty list, or an index
     * with no device behind it, leaves selectedDevice as it was.
     */
    public final void updateSelectedDevice() {
        if (deviceList == null) {
            return;
        }
        synchronized (deviceList) {
            if (deviceList.itemCount() < 1) {
                return;
            }
            currentIndex = deviceList.selectedIndex;
            // The bounds and null checks guard against the list and the devices array being
            // briefly out of step between refreshes.
            if (currentIndex >= 0 && currentIndex < devices.length
                    && devices[currentIndex] != null) {
                selectedDevice = devices[currentIndex];
            }
        }// synchronized
    }

    /**
     * Rebuilds the statistics list as five lines: the activity time as hours and minutes, the
     * detected count, and three lines that each show two counters separated by a slash.
     */
    private void updateStatistics() {
        long duration = statistics.getTotalTime();
        long hours = duration / (60 * 60 * 1000);
        // Minutes are what is left after whole hours; for example 5,400,000 ms gives 1 hr and
        // (5,400,000 − 3,600,000) / 60,000 = 30 min.
        long minutes = (duration - hours * 60 * 60 * 1000) / (60 * 1000);
        StringBuffer sb = new StringBuffer();
        statisticsList.clear();
        sb.append(activityLabels[languageIndex]);
        sb.append(hours);
        sb.append("hr ");
        sb.append(minutes);
        sb.append("min");
        statisticsList.addItem(sb.toString(), null, null, null, 12);
        // The buffer is emptied between lines and reused.
        sb.delete(0, sb.length());
        sb.append(detectedLabels[languageIndex]);
        sb.append(statistics.detectedCount);
        statisticsList.addItem(sb.toString(), null, null, null, 12);
        sb.delete(0, sb.length());
        sb.append(sendCountLabels[languageIndex]);
        sb.append(statistics.failureCount);
        sb.append("/");
        sb.append(statistics.inquiryCount);
        statisticsList.addItem(sb.toString(), null, null, null, 12);
        sb.delete(0, sb.length());
        sb.append(sendVcfCountLabels[languageIndex]);
        sb.append(statistics.successCount);
        sb.append("/");
        sb.append(statistics.timeoutCount);
        statisticsList.addItem(sb.toString(), null, null, null, 12);
        sb.delete(0, sb.length());
        sb.append(sendAppCountLabels[languageIndex]);
        sb.append(statistics.skipCount);
        sb.append("/");
        sb.append(statistics.sendCount);
        statisticsList.addItem(sb.toString(), null, null, null, 12);
        sb.delete(0, sb.length());
    }

    /**
     * Pushes stored state into the settings widgets after buildUi or a save: the vibrate flag and
     * country come from fields, the volume from the store.
     */
    private void syncSettingsChoices() {
        // index 0 is "On", index 1 is "Off"
        int vibrateIndex = vibrateOn ? 0 : 1;
        vibrateChoice.setSelectedIndex(vibrateIndex, true);
        int volume = store.getVolume();
        volumeGauge.setValue(volume);
        countryChoice.setSelectedIndex(countryIndex, true);
    }

    /**
     * Fills the fields used for resolving message text. Only records with id A01 are read,
     * attribute 02 giving the first name and 03 the last name, and a later match overwrites an
     * earlier one. With no profile, fixed placeholder values are used; store errors pass up to
     * startApp.
     */
    public final void loadProfile() throws Exception {
        profile = store.getProfile();
        if (profile != null) {
            Enumeration items = profile.records();
            ProfileRecord nextRecord = null;
            while (items.hasMoreElements()) {
                nextRecord = (ProfileRecord) items.nextElement();
                if (nextRecord.id.equals("A01")) {
                    Enumeration attributes = nextRecord.attributes();
                    while (attributes.hasMoreElements()) {
                        ProfileAttribute attr = (ProfileAttribute) attributes.nextElement();
                        if (attr.key.equals("02")) {
                            firstName = attr.value;
                            continue;
                        }
                        if (attr.key.equals("03")) {
                            lastName = attr.value;
                        }
                    }
                }
            }
            // ownerNote is reset to empty on both paths.
            ownerNote = "";
            phoneModel = BluetoothEngine.getPhoneModel();
        } else {
            firstName = "defaultFirstName";
            lastName = "defaultLastName";
            ownerNote = "";
            phoneModel = "Nokia 6230";
        }
    }

    /**
     * Calendar months start at 0, hence the +1. For day 5 in month index 2 the default text is
     * year.5.3, and French (language 1) gives 5/3/year.
     */
    public final String formatDate(Calendar c) {
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);
        String date = year + "." + day + "." + month;
        if (languageIndex == 1) {
            date = day + "/" + month + "/" + year;
        }
        return date;
    }

    /**
     * Deletes the selected device from the store, reloads devices, moves the selection one row up,
     * and queues a list rebuild. With a single device it deletes all instead.
     */
    public final void deleteCurrentDevice() {
        synchronized (devices) {
            if (devices.length == 1) {
                deleteAllDevices();
                return;
            }
            int index = deviceList.selectedIndex;
            String address = devices[index].getAddress();
            // Store failures are ignored, and the reload below shows whatever the store now holds.
            try {
                store.deleteDevice(address);
            } catch (RuntimeException rt_ex) {
            } catch (Exception e) {
            }
            try {
                devices = store.getDevices();
            } catch (Exception e) {
            }
            if (devices.length > 0) {
                // The selection moves up one row, or stays at 0; deleting row 3 of 5 selects row
                // 2. The rows themselves are only rebuilt by the queued refresh.
                if (index == 0) {
                    index = 0;
                } else if (index > 0) {
                    index--;
                }
                deviceList.selectItem(index, true, true);
                int selected = deviceList.selectedIndex;
                // selectedDevice follows the new selection only when a device exists at that
                // index.
                if (devices[selected] != null) {
                    currentIndex = selected;
                    selectedDevice = devices[selected];
                }
            } else {
                currentIndex = 0;
                selectedDevice = null;
            }
            display.callSerially(refreshTask);
        }
    }

    /**
     * While an alert is up, the request is dropped so the alert is not covered; MenuScreens are
     * repainted after being shown.
     */
    public final void showScreen(Displayable d) {
        Displayable currentScreen = display.getCurrent();
        if (currentScreen instanceof Alert) {
            return;
        }
        displayManager.show(d);
        if (d instanceof MenuScreen) {
            ((MenuScreen) d).repaint();
        }
    }

    public final void selectDeviceByAddress(String address) {
        // An empty address, as passed by the first refresh, leaves the selection unchanged.
        if (address == null || address.equals("")) {
            return;
        }
        // Relies on rows and devices sharing indexes, as refreshDevices builds them.
        for (int i = 0; i < deviceList.itemCount(); i++) {
            if (address.equals(devices[i].getAddress())) {
                deviceList.selectItem(i, true, true);
                return;
            }
        }
    }

    /**
     * Records the selected row's index and its shown text; that text may have fields resolved,
     * unlike the cached raw text in messages.
     */
    public final void loadSelectedMessage() {
        if (messageList.itemCount() > 0) {
            messageIndex = messageList.selectedIndex;
            currentMessage = messageList.itemText(messageIndex);
            if (currentMessage == null) {
                currentMessage = "";
            }
        }
    }

    /**
     * Sends the row text at messageIndex, which is field-resolved in send mode, to the current
     * device according to pendingAction; action 2 sends nothing here.
     */
    public final void sendSelectedMessage() {
        updateSelectedDevice();
        String message = messageList.itemText(messageIndex);
        if (pendingAction == 1) {
            engine.sendMessage(selectedDevice, message);
            showSendingAlert();
        } else if (pendingAction == 3) {
                // The message becomes the N (name) property of a vCard 2.1 with CRLF line ends,
                // for phones that accept only vCard objects.
                StringBuffer sb = new StringBuffer();
                sb.append("BEGIN:VCARD\r\n");
                sb.append("VERSION:2.1\r\n");
                sb.append("N:");
                sb.append(message);
                sb.append("\r\n");
                sb.append("END:VCARD\r\n");
                engine.sendFile(selectedDevice, "A_bluemingle.vcf",
                        sb.toString(), 1);
                showSendingAlert();
        }
        // A send started while typing a new message keeps its target and action for the next send.
        if (!editingMessage) {
            selectedDevice = null;
            pendingAction = 0;
        }
    }

    /**
     * Sends a vCard whose URL carries the app version, plus the engine's platform as source and
     * the target address as dest when they are known, and shows the sending alert.
     */
    public final void sendAppLink() {
        updateSelectedDevice();
        StringBuffer sb = new StringBuffer();
        String address = selectedDevice.getAddress();
        String src = BluetoothEngine.getPlatform();
        String version = LicenseManager.getInstance().getVersion();
        String requestUrl = "http://wap.bluemingle.example/index.php?ver=" + version;
        if (src != null) {
            requestUrl += "&source=" + src;
        }
        if (address != null) {
            requestUrl += "&dest=" + address;
        }
        String fileName = "bluemingle.vcf";
        sb.append("BEGIN:VCARD\r\n");
        sb.append("VERSION:2.1\r\n");
        sb.append("N:Download BlueMingle!");
        sb.append("\r\n");
        sb.append("URL:" + requestUrl + "\r\n");
        sb.append("END:VCARD\r\n");
        engine.sendFile(selectedDevice, fileName, sb.toString(), 4);
        showSendingAlert();
    }

    public final void showAbout() {
        Form aboutForm = new Form(aboutLabels[languageIndex]);
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
        aboutForm.append("BlueMingle\n");
        // The version comes from the MIDlet-Version application property.
        String version = getAppProperty("MIDlet-Version");
        aboutForm.append("Version " + version + '\n');
        aboutForm.append("Copyright 2006, BlueMingle S.A.\n");
        aboutForm.append(websiteLabels[languageIndex] + "\n");
        displayManager.show(aboutForm);
    }

    /**
     * Shows the shared status alert with a busy gauge and a Cancel command; commandAction turns
     * that Cancel into engine.cancelSend, and handleEvent later replaces the alert through
     * showSendResult.
     */
    public final void showSendingAlert() {
        statusAlert.setString(sendingLabels[languageIndex]);
        statusAlert.setType(AlertType.INFO);
        statusAlert.setTimeout(Alert.FOREVER);
        try {
            statusAlert.setIndicator(indicatorGauge);
        } catch (IllegalArgumentException e) {
            // MicroEmulator 2.0.4 refuses every gauge as an indicator; the alert goes on without it.
        }
        statusAlert.addCommand(cancelCommand);
        statusAlert.setCommandListener(this);
        displayManager.show(statusAlert);
    }

    /**
     * Success and cancel both give a confirmation alert, and any other failure gives an error
     * alert. Cancel and the listener are removed, so dismissing the alert falls through to
     * deviceList, which is shown behind it.
     */
    public final void showSendResult(boolean success, boolean cancel) {
        String resultMessage;
        AlertType alertType;
        if (success) {
            resultMessage = sendSuccessMessages[languageIndex];
            alertType = AlertType.CONFIRMATION;
        } else if (!cancel) {
            resultMessage = sendFailedMessages[languageIndex];
            alertType = AlertType.ERROR;
        } else {
            resultMessage = sendCancelledMessages[languageIndex];
            alertType = AlertType.CONFIRMATION;
        }
        statusAlert.setType(alertType);
        statusAlert.setIndicator(null);
        statusAlert.setString(resultMessage);
        statusAlert.removeCommand(cancelCommand);
        statusAlert.setCommandListener(null);
        statusAlert.setTimeout(Alert.FOREVER);
        displayManager.show(deviceList, statusAlert);
    }

    /**
     * Offers Download and an exit command; commandAction handles them by label, launching the
     * updater and then destroying the app.
     */
    public final void showDownloadError() {
        Alert alert = new Alert("Error",
                expiredVersionMessages[languageIndex], null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Command downloadCommand = new Command("Download",
                Command.OK,
                1);
        Command closeCommand = new Command(exitLabels[languageIndex],
                Command.EXIT, 1);
        alert.addCommand(downloadCommand);
        alert.addCommand(closeCommand);
        alert.setCommandListener(this);
        // mainList is shown first so there is a screen for the alert to return to.
        displayManager.show(mainList);
        displayManager.show(mainList, alert);
    }

    /**
     * Reuses warningAlert, whose only command is Exit, so every error shown here ends the app when
     * dismissed.
     */
    private void showErrorAlert(String errorMsg) {
        warningAlert.setString(errorMsg);
        displayManager.show(mainList);
        displayManager.show(mainList, warningAlert);
    }

    /**
     * Both image helpers delegate to imageLoader, which must exist before refreshTask runs.
     */
    public final Image getDeviceImage(DeviceInfo d) {
        return imageLoader.getDeviceImage(d);
    }

    public final Image getIconImage(boolean isPaired, int rssi) {
        return imageLoader.getSignalIcon(isPaired, rssi);
    }

    /**
     * Event codes come from the Bluetooth engine: 4 is a new device, also counted in the
     * statistics, 6 to 8 only refresh the list, 10, 11 and 13 end a send, 14 stops Bluetooth for a
     * security error.
     */
    public final void handleEvent(int eventType, Object parameter) {
        switch (eventType) {
            // Three vibrations in a row, each only when vibration is on.
            case 0:
                vibrate();
                vibrate();
                vibrate();
                return;
            // Vibrates and plays the notification sound; a playback failure is ignored.
            case 1:
                vibrate();
                try {
                    if (soundEnabled) {
                        player.playNotification();
                    }
                    return;
                } catch (Exception ex) {
                    return;
                }
            // As case 1, but a playback failure leaves the switch instead of returning, which has
            // the same effect.
            case 3:
                vibrate();
                try {
                    if (soundEnabled) {
                        player.playNotification();
                    }
                    return;
                } catch (Exception ex) {
                    break;
                }
            case 4:
                // The refresh is queued and the detection is counted before the sound and
                // vibration.
                display.callSerially(refreshTask); // notify MenuScreen through refreshTask
                statistics.recordDetection();
                player.playDetection();
                vibrate();
                return;
            case 5:
                return;
            case 6:
                display.callSerially(refreshTask);
                return;
            case 7:
                display.callSerially(refreshTask);
                return;
            case 8:
                display.callSerially(refreshTask);
                return;
            case 10:
                showSendResult(true, false);
                return;
            case 11:
                Alert a = new Alert("Exception");
                // When an exception is passed, its type and message are shown in place of the
                // result alert, over the device list.
                if (parameter != null) {
                    // The parameter is expected to be an Exception; the alert shows its class name
                    // and message.
                    Exception e = (Exception) parameter;
                    String type = e.getClass().getName();
                    a.setString(type + " " + e.getMessage());
                    displayManager.show(deviceList, a);
                    return;
                }
                showSendResult(false, false);
                return;
            case 13:
                showSendResult(false, true);
                return;
            case 14:
                // The flag is set before shutdown so that later Cancel presses skip
                // engine.cancelSend.
                btDisabled = true;
                showErrorAlert(securityErrorMessages[languageIndex]);
                engine.shutdown();
                return;
            default:
                break;
        }
    }

    /**
     * Routes every command from every screen. Main-list commands are matched by label, since
     * MenuScreens build them from descriptors; other screens are matched by source and by command
     * object or label. Any exception is swallowed, so a failing branch leaves the current screen
     * as it was. The method is synchronized, so commands are handled one at a time.
     */
    public final synchronized void commandAction(Command c, Displayable s) {
        try {
            if (c == null) {
                return;
            }
            String option = null;
            String command = c.getLabel();
            // core menu
            if (s == mainList && command.equals(okLabels[languageIndex])) // top level
            {
                // The OK command on the main list acts on the selected row, identified by its
                // localized text.
                option = mainList.itemText(mainList.selectedIndex);
                if (option == null) // item text is null
                {
                    return;
                }
                if (option.equals(whoIsInLabels[languageIndex])) {
                    showScreen(deviceList);
                } else if (option.equals(parametersLabels[languageIndex])) {
                    // Settings or trial access shows the settings form; without a license or
                    // trial, the license form is shown instead.
                    showScreen(settingsForm);
                    if (LicenseManager.getInstance().isLicensed() || LicenseManager.getInstance().isTrial()) // license or trial
                    {
                        showScreen(settingsForm);
                    } else {
                        showScreen(licenseForm);
                    }
                } else if (option.equals(profileLabels[languageIndex])) {
                } else if (option.equals(statisticsLabels[languageIndex])) {
                    if (LicenseManager.getInstance().isLicensed() || LicenseManager.getInstance().isTrial()) {
                        updateStatistics();
                        showScreen(statisticsList);
                    } else {
                        showScreen(licenseForm);
                    }
                } else if (option.equals(templateLabels[languageIndex])) {
                    if (LicenseManager.getInstance().isLicensed() || LicenseManager.getInstance().isTrial()) {
                        // Opening the templates from the main list uses options mode, with raw
                        // texts and no Send command.
                        mode = 1;
                        buildMessageMenu(false);
                        refreshDisplay();
                        showScreen(messageList);
                    } else {
                        showScreen(licenseForm);
                    }
                }
            } else if (s == mainList && command.equals(aboutLabels[languageIndex])) {
                showAbout();
            } else if (s == mainList && command.equals(licenseMenuLabels[languageIndex])) {
                showScreen(licenseForm);
            } else if (s == mainList
                    && command.equals(helpLabels[languageIndex])) {
                showHelp();
            } else if (s == mainList && command.equals(updateLabels[languageIndex])) {
                // The updater is launched and then the app is destroyed.
                String model = BluetoothEngine.getPlatform();
                String version = LicenseManager.getInstance().getVersion();
                UpdateLauncher.launch(this, version, model, null);
                destroyApp(true);
            }
            else // device list menu option handling
            {
                if (command.equals(showLogLabels[languageIndex]) || 
                        command.equals(clearLogLabels[languageIndex])) {
                } else if (s == statisticsList && command.equals(backLabels[languageIndex])) {
                    displayManager.back();
                } else if (s == statisticsList && command.equals(resetLabels[languageIndex])) {
                    try {
                        statistics.reset();
                        updateStatistics();
                    } catch (Exception e) {
                    }
                } else if (s == settingsForm && (c == backCommand || c == confirmCommand)) {
                    // Back or OK on settings saves them, rebuilds the UI and returns to the main list.
                    saveSettings(false);
                    syncSettingsChoices(); // save language setting and return back to main screen with refreshed bitmap

                } else if (s == licenseForm && c == backCommand) {
                    showScreen(mainList);
                } else if (s == licenseForm && c == buyCommand) {
                    showScreen(buyForm);
                } else if (s == licenseForm && c == retrieveKeyCommand) {
                    importContactLicense();
                } else if (s == deviceList) // device list options
                {
                    boolean success = false;
                    // A plain select on a device row counts as Send msg, but only when a row is
                    // selected.
                    if ((command.equals(sendMsgLabels[languageIndex]) || (c == MenuScreen.selectCommand))
                            && deviceList.selectedIndex >= 0) {
                        if (LicenseManager.getInstance().isLicensed() || LicenseManager.getInstance().isTrial()) // license or trial
                         {
                            pendingAction = 1;
                            success = true;
                        } else {
                            showScreen(licenseForm);
                        }
                    } else if (command.equals(sendSmsLabels[languageIndex])) {
                        // The SMS action needs no license check and is not sent by
                        // sendSelectedMessage.
                        pendingAction = 2;
                        success = true;
                    } else if (command.equals(sendVcfLabels[languageIndex])) {
                        if (LicenseManager.getInstance().isLicensed() || LicenseManager.getInstance().isTrial()) // license or trial
                        {
                            pendingAction = 3;
                            success = true;
                        } else {
                            showScreen(licenseForm);
                        }
                    } else if (command.equals(deleteItemLabels[languageIndex])
                            || (c == MenuScreen.clearCommand)) // delete prompt opens
                    {
                        // The delete command and the list's clear key both ask for confirmation on
                        // deleteForm first.
                        showScreen(deleteForm);
                    } else if (command.equals(backLabels[languageIndex])) {
                        displayManager.back();
                    } else if (command.equals(showProfileLabels[languageIndex]))
                    {
                    } else if (command.equals(deleteAllLabels[languageIndex])) {
                        showScreen(deleteAllForm);
                    } else if (command.equals(sendAppLabels[languageIndex])) {
                        sendAppLink();
                    }
                    // A chosen send action switches to send mode: the message menu gains Send, and
                    // the rows are re-formatted with the target's fields before the list is shown.
                    if (success) {
                        mode = 2;
                        buildMessageMenu(true);
                        refreshDisplay();
                        showScreen(messageList);
                    }
                } // message list menu
                else if (s == messageList && command.equals(selectCommandLabels[languageIndex])) {
                    loadSelectedMessage();
                } else if (s == messageList && command.equals(sendLabels[languageIndex])) {
                    // The selection is read first so that the send uses the current row.
                    loadSelectedMessage();
                    sendSelectedMessage();
                } else if (s == messageList && command.equals(changeLabels[languageIndex])) {
                    loadSelectedMessage();
                    openMessage(messageList);
                } else if (s == messageList && (command.equals(deleteLabels[languageIndex]) || (c == MenuScreen.clearCommand))) {
                    showScreen(deleteConfirmForm);
                } else if (s == messageList && command.equals(newMessageLabels[languageIndex])) {
                    newMessage();
                    loadSelectedMessage();
                } else if (s == messageList && command.equals(backLabels[languageIndex])) {
                    // Leaving the list restores options mode, so the next entry from the main list
                    // shows the raw templates.
                    mode = 1;

                    buildMessageMenu(false);
                    displayManager.back();
                } // new message handling
                else if (s == messageInput && c == backCommand) {
                    displayManager.back();
                } else if (s == messageInput && c == okCommand) {
                    // The new text is saved, a rebuild is queued, and the screen goes back to the
                    // list.
                    saveMessage();
                    refreshDisplay();
                    displayManager.back();
                } // edit message handling
                else if (s == editBox && c == backCommand) {
                    displayManager.back();
                } else if (s == editBox && c == saveCommand) {
                    saveEditedMessage();
                    refreshDisplay();
                    displayManager.back();
                } else if (s == buyForm && c == backCommand) {
                    showScreen(licenseForm);
                } else if (s == deleteAllForm && c == confirmCommand) {
                    // Goes back before deleting, so the deletion and its queued refresh happen
                    // with the list visible.
                    displayManager.back();
                    deleteAllDevices();
                } else if (s == deleteAllForm && c == cancelCommand) {
                    displayManager.back();
                } else if (s == deleteConfirmForm && c == confirmCommand) {
                    displayManager.back();
                    // The index is re-read so that removeMessage deletes the row the user
                    // confirmed.
                    loadSelectedMessage(); // select message

                    removeMessage(messageList, messageIndex);
                    refreshDisplay();
                } else if (s == deleteConfirmForm && c == cancelCommand) {
                    displayManager.back();
                } else if (s == deleteForm && c == confirmCommand) {
                    displayManager.back();
                    deleteCurrentDevice();
                } else if (s == deleteForm && c == cancelCommand) {
                    displayManager.back();
                } else if ((c == cancelCommand) && !btDisabled) {
                    engine.cancelSend();
                    statusAlert.setString(cancellingLabels[languageIndex]);
                } else if (s == languageForm && c == selectCommand) {
                    showScreen(countryForm);
                } else if (s == countryForm && (c == selectCommand)) {
                    // Confirming the country on first start saves the picker values as a first
                    // launch and leaves the start screens.
                    saveSettings(true);
                    syncSettingsChoices();
                } else if (c == showLogCommand) {
                } else if (c == selectCommand) {
                } else if (c == exitCommand) {
                    destroyApp(true);
                } else if (command != null
                        && command.equals(exitLabels[languageIndex])) {
                    destroyApp(true);
                } else if (c == backCommand) {
                    displayManager.back();
                } else if (command.equals("Download")) {
                    String model = BluetoothEngine.getPlatform();
                    String version = LicenseManager.getInstance().getVersion();
                    UpdateLauncher.launch(this, version, model, null);
                    destroyApp(true);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles item changes: the buy rows start an online or SMS purchase, the first-start pickers
     * move forward or save, and each key edit is validated. The price table is rebuilt for the
     * current language, so it matches the row texts built in buildUi.
     */
    public final void itemStateChanged(Item item) {
        String[] kongposPriceTable = {monthlyPriceGbpLabels[languageIndex],
            monthlyPriceEuroLabels[languageIndex]};
        if (item == buyChoice) {
            String selected = buyChoice.getString(buyChoice.getSelectedIndex());
            // The buy-online row shows the purchase instructions with the order number and returns
            // to the license form.
            if (selected.equals(buyOnlineLabels[languageIndex])) {
                Alert alert = new Alert(
                        "",
                        buyKeyMessages[languageIndex] + LicenseManager.getInstance().getOrderNumber(),
                        null, AlertType.CONFIRMATION);
                alert.setTimeout(Alert.FOREVER);
                displayManager.show(licenseForm, alert);
            } else if (selected.equals(kongposPriceTable[countryIndex])) {
                // Only UK and France have a price row; send receives the country index and returns
                // whether the premium SMS went out.
                if (countryIndex == 0
                        || countryIndex == 1) {
                    boolean success = smsSender.send(countryIndex);
                    Alert alert;
                    if (success) {
                        alert = new Alert("",
                                purchaseThanksMessages[languageIndex],
                                null, AlertType.CONFIRMATION);
                        alert.setTimeout(Alert.FOREVER);
                        displayManager.show(licenseForm, alert);
                    } else {
                        Alert cancelAlert = new Alert(
                                "",
                                smsCancelledMessages[languageIndex], null,
                                AlertType.ERROR);
                        cancelAlert.setTimeout(Alert.FOREVER);
                        // A cancelled or failed SMS returns to mainList instead of the license
                        // form.
                        displayManager.show(mainList, cancelAlert);
                    }
                }
            } else if (selected.equals(enterKeyLabels[languageIndex])) {
                showScreen(buyForm);
            }
        } else if (item == countryPicker) {
            saveSettings(true);
            syncSettingsChoices();
        } else if (item == languagePicker) {
            showScreen(countryForm);
        } else if (item == pinField) {
            validatePin();
        }
    }

    /**
     * Reads the widgets, stores the settings and rebuilds the UI in the new language.
     * isFirstLaunch picks the first-start pickers instead of the settings choices as the source of
     * country and language.
     */
    private void saveSettings(boolean isFirstLaunch) {
        player.setVolume(volumeGauge.getValue());
        int vibrateIndex = vibrateChoice.getSelectedIndex();
        String choice = vibrateChoice.getString(vibrateIndex);
        // Compared with the On label of the language still in use, before languageIndex changes
        // below.
        vibrateOn = choice.equals(onLabels[languageIndex]);
        if (isFirstLaunch) {
            countryIndex = countryPicker.getSelectedIndex();
            languageIndex = languagePicker.getSelectedIndex();
        } else {
            countryIndex = countryChoice.getSelectedIndex();
            languageIndex = languageChoice.getSelectedIndex();
        }
        try {
            // A resource language failure is ignored; the settings are still saved.
            store.resources.setLanguage(languageIndex);
        } catch (RecordStoreException rse) {
        } catch (IOException io) {
        }
        interval = intervalField.getString();
        store.saveSettings(volumeGauge.getValue(), vibrateOn, languageIndex, countryIndex);
        // The queued reformat reads messageList when it runs, not when it is queued.
        refreshDisplay();
        // Must follow the languageIndex update, since every label is chosen from it.
        buildUi(); // build UI based on the new language settings

        showScreen(mainList);
        // set default cursor on mainList
        if (!isFirstLaunch) {
            // After a normal save the cursor returns to row 1, the Parameters row.
            mainList.selectItem(1, true, false);
        }
    }

    /**
     * Deletes the message; messageIndex, not index, picks the stored message.
     */
    public final void removeMessage(MenuScreen messageMenu, int index) {
        try {
            // The stored text comes from the raw cache, because the list row may show resolved
            // fields.
            String temp = (String) messages.elementAt(messageIndex);
            store.deleteMessage(temp);
            // The count of stored messages is adjusted here without reloading.
            storedMessageCount--;
        } catch (Exception ex) {
        }
        // delete item from memory cache
        currentMessage = null;
        // The row leaves the list at once; the messages cache keeps the old entry until the next
        // reformat rebuilds it.
        messageMenu.removeItem(index);
    }

    /**
     * Takes the typed text and adds it to the store, ignoring store errors; the count is
     * incremented even when the add fails.
     */
    public final void saveMessage() {
        editingMessage = false;
        currentMessage = messageInput.getString();
        if (currentMessage == null) {
            return;
        }
        try {
            store.addMessage(currentMessage);
        } catch (Exception e) {
        }
        // The next reformat will select the first row.
        messageIndex = 0;

        storedMessageCount++;
    }

    /**
     * Replaces the stored text that openMessage loaded into editBox; the store looks up the old
     * version by the raw cached text at messageIndex.
     */
    public final void saveEditedMessage() {
        if (currentMessage == null) {
            return;
        }
        String result = null;
        try {
            result = editBox.getString();
            store.updateMessage((String) messages.elementAt(messageIndex), result);
            // update the local cache
            currentMessage = result;
        } catch (Exception e) {
        }
    }

    /**
     * Clears the box and opens it for a new message; editingMessage keeps a pending send target
     * alive while typing.
     */
    public final void newMessage() {
        editingMessage = true;
        // Empty, as null means under MIDP; MicroEmulator 2.0.4 throws on null.
        messageInput.setString("");
        showScreen(messageInput);
    }

    /**
     * Deletes each known device from the store; the first failure stops the loop, and a refresh is
     * queued either way.
     */
    private void deleteAllDevices() {
        try {
            synchronized (devices) {
                for (int i = 0; i < devices.length; i++) {
                    store.deleteDevice(devices[i].getAddress());
                }
            }
        } catch (Exception e) {
        }
        display.callSerially(refreshTask);
    }

    public final void refreshDisplay() {
        // Queued rather than run at once, so it executes on the display thread after the current
        // event.
        display.callSerially(reformatTask);
    }

    public final void vibrate() {
        if (vibrateOn) {
            // Each call is a 500 ms vibration, and only when vibration is on.
            Display.getDisplay(this).vibrate(500);
        }
    }

    /**
     * Builds a help form in the current language; a language index with no text branch gives a
     * form holding only its title and Back.
     */
    public final void showHelp() {
        Form helpForm = new Form(helpLabels[languageIndex]);
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        if (languageIndex == 0) {
            helpForm.append("BlueMingle\n");
            helpForm.append("With BlueMingle you can detect all Bluetooth devices nearby and send messages to them.\n");
            helpForm.append("To send a message, select the target device in the “Who’s in?” screen, press “Send msg”, select a message in the list or create your own message, and press “Send”.\n");
            helpForm.append("Please note that some target phones will only accept messages in .vcf format.\n");
            helpForm.append("For more information, please consult the user guide or visit our forum.\n");
            helpForm.append("Good BlueMingle!\n");
            helpForm.append("The BlueMingle Team\n");
            helpForm.append("www.bluemingle.example\n");
        } else if (languageIndex == 1) {
            helpForm.append("BlueMingle\n");
            helpForm.append("Avec BlueMingle, détectez tous les appareils Bluetooth situés à proximité et envoyez-leur des messages.\n");
            helpForm.append("Pour envoyer un message, sélectionnez l’appareil destinataire dans l’écran « Qui est là ? », appuyer sur « Message », choisissez un message dans la liste ou créez votre propre message, et appuyez sur « Envoyer ».\n");
            helpForm.append("Veuillez noter que certains appareils n’acceptent que les messages au format vcard.\n");
            helpForm.append("Pour plus d’informations consultez le manuel utilisateur ou visitez notre forum.\n");
            helpForm.append("Good BlueMingle!\n");
            helpForm.append("The BlueMingle Team\n");
            helpForm.append("www.bluemingle-fr.example\n");
        } else if (languageIndex == 2) {
            helpForm.append("BlueMingle\n");
            helpForm.append("Con BlueMingle individui tutti gli apparecchi Bluetooth nelle vicinanze e invii dei messaggi. Per inviare un messaggio, seleziona l'apparecchio del destinatario sullo schermo «Vediamo chi é»? Premi su «Messaggi»\n");
            helpForm.append("scegli un messaggio nella lista, o crea il tuo messaggio personale, poi premi su «invia».\n");
            helpForm.append("Good BlueMingle!\n");
            helpForm.append("The BlueMingle Team\n");
            helpForm.append("www.bluemingle-it.example\n");
        }
        displayManager.show(helpForm);
    }

    /**
     * Runs on every key edit. An empty key shows a 2-second prompt. An accepted key shows a
     * confirmation over mainList and replaces the license form content with the new status.
     */
    public final void validatePin() {
        String key = null;
        try {
            key = pinField.getString();
        } catch (Exception e) {
        }
        Alert alert;
        if (key != null && !key.equals("")) {
            if (LicenseManager.getInstance().activate(key)) {
                alert = new Alert("Premium",
                        premiumActivatedMessages[languageIndex],
                        null, AlertType.CONFIRMATION);
                alert.setTimeout(Alert.FOREVER);
                displayManager.show(mainList, alert);
                licenseForm.deleteAll();
                Calendar expire = LicenseManager.getInstance().getExpiryDate();
                int day = expire.get(Calendar.DAY_OF_MONTH);
                int month = expire.get(Calendar.MONTH) + 1;
                int year = expire.get(Calendar.YEAR);
                // This date is formatted here rather than by formatDate, and its French form uses
                // dots.
                String date = year + "." + day + "." + month;
                if (languageIndex == 1) {
                    date = day + "." + month + "." + year;
                }
                String novaltyLicenseText = licenseLabels[languageIndex]
                        + " " + activeLabels[languageIndex] + "\n";
                StringBuffer dateBuffer = new StringBuffer(novaltyLicenseText);
                dateBuffer.append(expirationLabels[languageIndex]);
                String licenseStatus = dateBuffer.append(date).toString();
                // The buy choice is re-labelled with the new status and appended as the license
                // form's only item.
                buyChoice.setLabel(licenseStatus);
                licenseForm.append(buyChoice);
                return;
            } else {
                alert = new Alert("Error",
                        wrongKeyMessages[languageIndex], null,
                        AlertType.ERROR);
            }
        } else {
            alert = new Alert("Error",
                    activationKeyPrompts[languageIndex], null, AlertType.ERROR);
            alert.setTimeout(2000);
        }
        // Without a next screen, the alert returns to the screen that was current before it.
        displayManager.show(alert);
    }

    /**
     * Looks in the phone book for a stored activation key. Among contacts whose lowercased name
     * contains the marker text and whose notes field parses to a positive expiry, the last one
     * found is decoded and activated. Every failure ends in an error alert.
     */
    public final void importContactLicense() {
        Alert alert;
        Contact yestal = null;
        try {
            ContactList theOnlyContactList = (ContactList) PIM.getInstance().openPIMList(
                    PIM.CONTACT_LIST, PIM.READ_ONLY);
            Enumeration allContacts = theOnlyContactList.items();
            // the last matching contact holding a valid key is used
            while (allContacts.hasMoreElements()) {
                Contact cur = (Contact) allContacts.nextElement();
                // Fields 105 and 115 are read at value index 0; a contact without them throws, and
                // that lands in the generic catch.
                String name = cur.getString(105, 0);
                name = name.toLowerCase();
                if (name.indexOf("galnotro") >= 0) {
                    String notes = cur.getString(115, 0);
                    long exp = LicenseManager.getInstance().parseKey(notes);
                    if (exp > 0L)
                    {
                        yestal = cur;
                    }
                }
            }
            if (yestal != null) {
                String encoKey = yestal.getString(115, 0);
                if (encoKey != null) {
                    encoKey = ResourceReader.decodeKey(encoKey);
                }
                // A key that decodes to nothing gets the same prompt as an empty key field.
                if (encoKey == null || encoKey.equals("")) {
                    alert = new Alert(
                            "Error",
                            activationKeyPrompts[languageIndex], null,
                            AlertType.ERROR);
                    alert.setTimeout(2000);
                    displayManager.show(alert);
                    return;
                }
                if (LicenseManager.getInstance().activate(encoKey)) {
                    licenseForm.deleteAll();
                    String date = formatDate(LicenseManager.getInstance().getExpiryDate());
                    String novaltyLicenseText = licenseLabels[languageIndex]
                            + " " + activeLabels[languageIndex] + "\n";
                    StringBuffer dateBuffer = new StringBuffer(novaltyLicenseText);
                    dateBuffer.append(expirationLabels[languageIndex]);
                    String licenseStatus = dateBuffer.append(date).toString();
                    // A new pinField is created, and itemStateChanged compares against the field,
                    // so key edits on it are still validated.
                    pinField = new TextField(licenseKeyLabels[languageIndex],
                            "", 30, TextField.ANY);
                    licenseStatus = (platform == 2 ? licenseStatus + "\n" : licenseStatus);
                    licenseForm.append(licenseStatus);
                    licenseForm.append(orderNumberLabels[languageIndex] + LicenseManager.getInstance().getOrderNumber());
                    licenseForm.append(pinField);
                    alert = new Alert("Premium",
                            premiumActivatedMessages[languageIndex], null,
                            AlertType.CONFIRMATION);
                    alert.setTimeout(Alert.FOREVER);
                    displayManager.show(mainList, alert);
                    return;
                } else {
                    alert = new Alert(
                            "Error",
                            wrongKeyMessages[languageIndex] + " " + encoKey,
                            null, AlertType.ERROR);
                    displayManager.show(alert);
                    return;
                }
            } else {
                alert = new Alert("Error",
                        "Cannot found BlueMingle License in phone book", null,
                        AlertType.ERROR);
                displayManager.show(alert);
                return;
            }
        } catch (PIMException ex) {
            alert = new Alert("Error",
                    "Cannot found BlueMingle License in phone book", null,
                    AlertType.ERROR);
            displayManager.show(alert);
        } catch (Exception ex) {
            alert = new Alert("Error",
                    "Cannot found BlueMingle License in phone book", null,
                    AlertType.ERROR);
            displayManager.show(alert);
        }
    }

    /**
     * Opens editBox on the selected message. currentMessage is set to non-null so
     * saveEditedMessage will act, and the box is filled with the raw cached text, so placeholders
     * stay editable instead of their resolved values.
     */
    public final void openMessage(MenuScreen menu) {
        messageIndex = menu.selectedIndex;

        currentMessage = menu.itemText(messageIndex);
        if (currentMessage == null) {
            currentMessage = "";
        }

        String message = (String) messages.elementAt(messageIndex);
        editBox.setString(message);
        showScreen(editBox);
    }
}
