/*
 * Shows a fixed FAQ screen as a three-level accordion: categories, the questions under each, and
 * the answer under each question. onCreate locks portrait orientation, loads the faq layout and
 * starts Crashlytics through Fabric. It then fills category, question and answer lists with French
 * text and walks them in three nested loops, inflating one row per item and placing each level
 * inside a container in the row above it. Every container starts hidden, and each header or
 * question row gets a touch listener that shows or hides its own container. The faqback handler
 * and the back key both open the Aide activity and finish this one.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.fabric.sdk.android.Fabric;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class Faq extends Activity {

    /**
     * Vertical container from the faq layout that receives one inflated header row per category,
     * in list order.
     */
    private LinearLayout ll;
    /**
     * Categories, in the order their headers appear on screen. Each one holds one of the four
     * question lists below.
     */
    private ArrayList<Category> firstList;
    /**
     * Questions of the first category, even though it is named fourth. The mapping from list to
     * category is set only by the order of the Category constructors in onCreate.
     */
    private ArrayList<Category.Subcategory> fourthList;
    private ArrayList<Category.Subcategory> secondList;
    private ArrayList<Category.Subcategory> thirdList;
    private ArrayList<Category.Subcategory> fifthList;
    /**
     * Start state of every category header. It is false when the rows are built, so every
     * category starts collapsed.
     */
    boolean firstExpand = false;
    /**
     * Start state of every question row. It is false when the rows are built, so every answer
     * starts hidden.
     */
    boolean secondExpand = false;

    /**
     * Has the public void (View) shape that an android:onClick attribute needs. It opens Aide and
     * finishes this activity, so the FAQ is not left on the back stack.
     */
    public void faqback(View v){
        Intent i = new Intent(Faq.this, Aide.class);
        startActivity(i);
        finish();

    }
    /**
     * Runs the default back handling first, then starts Aide and calls finish, so the back key
     * leads to the same screen as faqback.
     */
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(Faq.this, Aide.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView, so the layout is built for portrait from the first pass.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.faq);
        // Starts the Crashlytics kit through Fabric for this activity's context. The FAQ content
        // does not depend on it.
        Fabric.with(this, new Crashlytics());

        // The lists are recreated on every onCreate, so an activity rebuilt after a configuration
        // change starts from empty lists rather than adding duplicates.
        ll = (LinearLayout) findViewById(R.id.linear_ListView);
        firstList = new ArrayList<>();
        fourthList = new ArrayList<>();
        secondList = new ArrayList<>();
        thirdList = new ArrayList<>();
        fifthList = new ArrayList<>();

        // Twenty-three answer lists, one per question: 7 in the first category, 4 in the second, 4
        // in the third and 8 in the fourth. Each list receives a single Option.
        ArrayList<Category.Subcategory.Option> subcategoryList = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList2 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList3 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList4 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList5 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList6 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList7 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList8 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList9 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList10 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList11 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList12 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList13 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList14 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList15 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList16 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList17 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList18 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList19 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList20 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList21 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList22 = new ArrayList<>();
        ArrayList<Category.Subcategory.Option> subcategoryList23 = new ArrayList<>();


        // The question lists are still empty when they are handed to each Category and are filled
        // below. The rows built later show these questions only if Category keeps the list it was
        // given rather than a copy of it.
        firstList.add(new Category("Premiers pas sur Extra Drive", fourthList));
        firstList.add(new Category("Données personnelles", secondList));
        firstList.add(new Category("Eco-responsabilité", thirdList));
        firstList.add(new Category("Questions diverses", fifthList));



        // Each question is registered before its answer list is filled. The same rule applies: the
        // answer appears only if Subcategory keeps the list it was given.
        fourthList.add(new Category.Subcategory("A quoi sert l'application Extra Drive ?", subcategoryList));
        // The first Option argument is the answer text, which the loop reads back with getName.
        // The second argument is read with getValue and goes into a separate text view in the
        // answer row.
        subcategoryList.add(new Category.Subcategory.Option("L’application Extra Drive permet d’évaluer votre comportement routier à partir du relevé GPS de votre smartphone. Ainsi, vous aurez des conseils afin d’améliorer votre conduite. Vous pourrez donc voyager de façon plus sûre et plus prudente. Vous pourrez également consommer moins de carburant et réduire vos émissions de CO2." +
                "\nEn résumé, en utilisant Extra Drive, vous vous protégez vous-mêmes, vos passagers et les autres usagers de la route, vous réalisez des économies d’essence et enfin, vous contribuez à protéger la planète !", ""));
        fourthList.add(new Category.Subcategory("A quoi sert ma pastille ?", subcategoryList2));
        subcategoryList2.add(new Category.Subcategory.Option("Afin de rendre l’utilisation d’Extra Drive la plus rapide et simple possible, nous vous fournissons une pastille à installer dans votre véhicule. En se connectant à votre smartphone par Bluetooth sitôt que vous êtes à proximité, elle informe l’application Extra Drive que vous êtes installé au volant, celle-ci peut alors commencer à évaluer votre comportement routier. L’utilisation de l’application est donc immédiate et intuitive, puisque vous n’avez rien à modifier à vos habitudes pour la faire fonctionner. Il suffit de rouler !", ""));
        fourthList.add(new Category.Subcategory("Comment synchroniser ma pastille Extra Drive ?", subcategoryList3));
        subcategoryList3.add(new Category.Subcategory.Option("La démarche pour synchroniser votre pastille Extra Drive avec votre smartphone est très simple. Lors du premier lancement de l’application, choisissez l’option « Synchroniser votre pastille », placer celle-ci dans votre voiture, et appuyer sur le bouton « Synchroniser » après avoir veillé à ce que le Bluetooth de votre smartphone soit activé. " +
                "\nSi vous ne synchronisez pas la pastille durant la première utilisation, rendez-vous simplement dans les paramètres de l’application et suivez les étapes ci-dessus. " +
                "\n", ""));
        fourthList.add(new Category.Subcategory("Comment utiliser Extra Drive pour la première fois ?", subcategoryList4));
        subcategoryList4.add(new Category.Subcategory.Option("L’utilisation de l’application Extra Drive est extrêmement simple. Pour commencer à évaluer votre comportement routier, rendez-vous sur le Play Store de votre smartphone Android afin de télécharger l’application.  Une fois l’application installée, renseignez les informations relatives à votre véhicule. Pour recevoir la pastille, contactez directement testeurs@driving-app.example pour devenir testeur de l'application. "+
                "\nVous n’avez plus qu’à déposer la pastille Extra Drive au sein de votre véhicule, à lier votre smartphone à la pastille par Bluetooth et l’installation est terminée.\n", ""));
        fourthList.add(new Category.Subcategory("Puis-je utiliser l’application ExtraDrive sans la pastille Bluetooth ?", subcategoryList5));
        subcategoryList5.add(new Category.Subcategory.Option("Oui, il est possible d’utiliser l’application ExtraDrive sans la pastille. Vous devrez cependant veiller à activer l’application manuellement avant chaque trajet que vous effectuerez.", ""));
        fourthList.add(new Category.Subcategory("Comment ma conduite est-elle évaluée ?", subcategoryList6));
        subcategoryList6.add(new Category.Subcategory.Option("Extra Drive évalue votre comportement routier à partir du module GPS de votre smartphone. À intervalles réguliers, celui-ci relève la vitesse ainsi que la direction du véhicule. L’application peut ainsi en déduire l’allure du véhicule, ses accélérations et freinages, et son comportement dans les virages.", ""));
        fourthList.add(new Category.Subcategory("A quoi correspondent les scores obtenus ?", subcategoryList7));
        subcategoryList7.add(new Category.Subcategory.Option("Votre conduite est décomposée selon deux critères : la souplesse de freinage et la prudence dans les virages. L’application Extra Drive compare alors ces deux critères à des paramètres de références afin de les évaluer par une note comprise entre 1 et 5. La note 5 correspondant à une conduite idéale, et la note 1 au comportement routier le moins responsable. Il faut donc bien sûr avoir la note la plus élevée possible !", ""));
        secondList.add(new Category.Subcategory("Quelles sont les informations collectées par l’application ?", subcategoryList8));
        subcategoryList8.add(new Category.Subcategory.Option("L’application Extra Drive collecte les informations relatives au capteur GPS de votre smartphone, c’est-à-dire votre vitesse ainsi que la date et l’heure à laquelle cette position a été relevée. Toutes les autres informations données par Extra Drive sont seulement déduites de ces deux premières. ", ""));
        secondList.add(new Category.Subcategory("Quelqu’un peut-il retracer mes déplacements avec mon téléphone ?", subcategoryList9));
        subcategoryList9.add(new Category.Subcategory.Option("L’application ne relève jamais votre position, seulement votre vitesse et votre direction. Il est par conséquent tout à fait impossible de retracer vos déplacements puisqu’ils ne sont pas mesurés par Extra Drive.", ""));
        secondList.add(new Category.Subcategory("Qui a accès à mes données ?", subcategoryList10));
        subcategoryList10.add(new Category.Subcategory.Option("L’ensemble des données collectées par l’application Extra Drive sont strictement confidentielles. Elles ne sont consultables que par vous-mêmes. Seul Extra Drive se réserve le droit de les utiliser de manière anonyme afin d’améliorer son service d’analyse de la conduite." +
                "\nSi vous acceptez de recevoir des offres d’une compagnie d’assurance, cette dernière aura également accès aux informations relatives à votre conduite.\n", ""));
        secondList.add(new Category.Subcategory("Combien de temps mes données sont-elles conservées ?", subcategoryList11));
        subcategoryList11.add(new Category.Subcategory.Option("Vos données sont conservées sur nos serveurs sécurisés durant 1 an. Au-delà de cette période, celles-ci seront encore présentes dans la base de données mais seront totalement anonymisées.", ""));
        thirdList.add(new Category.Subcategory("Comment activer Scoréco ?", subcategoryList12));
        subcategoryList12.add(new Category.Subcategory.Option("Pour activer Scoréco, il vous suffit de renseigner l’énergie du véhicule (essence, diesel…), son âge, ainsi que ses émissions de CO2/km lors de la première utilisation de l’application Extra Drive. Si vous souhaitez modifier ces informations, rendez-vous dans les paramètres de l’application et dans le menu Scoréco, choisissez l’option « Activer/Modifier ».", ""));
        thirdList.add(new Category.Subcategory("Comment mes émissions de CO2 sont-elles évaluées ?", subcategoryList13));
        subcategoryList13.add(new Category.Subcategory.Option("Les émissions de CO2 sont estimées à partir du taux moyen d’émission de CO2 de votre véhicule, fourni par le constructeur, et à partir de la distance que vous parcourez à son bord. Elles varient très fortement en fonction de votre comportement routier. Pour polluer le moins possible, vous devez donc avoir les notes maximales à l’évaluation de votre conduite !", ""));
        thirdList.add(new Category.Subcategory("Comment compenser mes émissions de CO2 ?", subcategoryList14));
        subcategoryList14.add(new Category.Subcategory.Option("L’application Extra Drive vous propose un service de compensation de vos émissions de CO2. Pour cela, il vous suffit de vous rendre sur la page Compenser mon CO2 de l’application. Vous avez alors la possibilité d’acheter du CO2 directement à partir de votre compte Google Play au tarif de 1,99€ pour 25kg de CO2.", ""));
        thirdList.add(new Category.Subcategory("A quelle fin mon achat de CO2 est-il destiné ?", subcategoryList15));
        subcategoryList15.add(new Category.Subcategory.Option("Afin que votre achat de CO2 ait le meilleur impact environnemental possible, Extra Drive a établi un partenariat avec l’association geres. Au travers de celle-ci, vous contribuez à la reforestation de la région de Yunnan en Chine qui a subi déforestation intense. Avec déjà 200 hectares plantés en 3 ans, l’objectif et de recréer la biodiversité de la région, d’assurer la protection des sols et d’augmenter les revenus des paysans grâce à la vente des produits issus de la forêt. " +
                "\nAinsi, en plus de compenser vos émissions de CO2 en contribuant à replanter des arbres qui les absorbent naturellement, vous participez au développement social et économique des communautés défavorisées de la région." +
                "\n", ""));
        fifthList.add(new Category.Subcategory("Dois-je désactiver la pastille Extra Drive lorsque je n’utilise pas mon véhicule ?", subcategoryList16));
        subcategoryList16.add(new Category.Subcategory.Option("Non, il n’est pas nécessaire de désactiver la pastille de l’application Extra Drive lorsque vous n’utilisez pas votre véhicule.", ""));
        fifthList.add(new Category.Subcategory("Que dois-je faire si je prête mon véhicule ?", subcategoryList17));
        subcategoryList17.add(new Category.Subcategory.Option("Vous pouvez tout à fait prêter votre véhicule sans que l’évaluation de votre conduite soit affectée. En effet, c’est l’application Extra Drive présente sur votre smartphone qui relève les informations relatives à votre conduite. La conduite d’un autre conducteur ne sera donc pas prise en compte dans l’étude de votre comportement routier.", ""));
        fifthList.add(new Category.Subcategory("Ma pastille Extra Drive ne semble pas fonctionner. Comment puis-je procéder à un échange ?", subcategoryList18));
        subcategoryList18.add(new Category.Subcategory.Option("S’il vous semble que votre pastille ne fonctionne pas ou fonctionne mal, vous pouvez nous contacter à cette adresse: contact@driving-app.example", ""));
        fifthList.add(new Category.Subcategory("Que dois-je faire si la pile de ma pastille Extra Drive est usée ?", subcategoryList19));
        subcategoryList19.add(new Category.Subcategory.Option("Vous pouvez demander l'échange à l'adresse suivante: contact@driving-app.example", ""));
        fifthList.add(new Category.Subcategory("L’utilisation de l’application Extra Drive consomme-t-elle mon forfait data ?", subcategoryList20));
        subcategoryList20.add(new Category.Subcategory.Option("Oui, l'application aura besoin d'environ 10 Mo par mois en usage normal.", ""));
        fifthList.add(new Category.Subcategory("Mon téléphone peut-il être manipulé durant la conduite ?", subcategoryList21));
        subcategoryList21.add(new Category.Subcategory.Option("Nous vous déconseillons fortement d’utiliser vous-mêmes votre téléphone lorsque vous conduisez. Cependant, l’application Extra Drive utilisant seulement la puce GPS du téléphone, ce dernier peut être utilisé normalement par les passagers durant votre trajet      " +
                "", ""));
        fifthList.add(new Category.Subcategory("L’autonomie de mon smartphone va-t-elle être affecté ?", subcategoryList22));
        subcategoryList22.add(new Category.Subcategory.Option("L’application ExtraDrive n’a pas besoin que l’écran de votre téléphone soit allumé pour fonctionner. L’autonomie de votre smartphone sera donc préservée. L’application utilisant tout de même le module GPS, n’hésitez pas à le brancher sur la prise allume-cigare de votre véhicule.", ""));
        fifthList.add(new Category.Subcategory("L’analyse de mon trajet sera-t-elle annulée si le signal GPS est perdu ?", subcategoryList23));
        subcategoryList23.add(new Category.Subcategory.Option("Non, si jamais le signal GPS est perdu (par exemple si vous passer sous un tunnel), la portion de trajet effectuée sans signal ne sera pas comptabilisée mais le reste de votre trajet sera tout de même pris en compte.\t", ""));


        // Builds the expandable list: categories, then their questions, then the answers
        for (int i = 0; i < firstList.size(); i++) {
            // Fetched again on every pass, but it is the same system service each time. Because it
            // comes from the application context, styles in the rows resolve against the
            // application's theme rather than the activity's.
            LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout_ attributes on the row's root are not
            // applied, and addView later gives the row the container's default parameters. A new
            // view is inflated for every item, because a View can have only one parent and adding
            // one twice throws.
            View firstView = mInflater.inflate(R.layout.row_first, null);
            TextView firstTextView = (TextView) firstView.findViewById(R.id.textViewName);
            RelativeLayout linear = (RelativeLayout) firstView.findViewById(R.id.linearFirst);
            ImageView imgView = (ImageView) firstView.findViewById(R.id.imageFirstArrow);
            // This category's question container. It is declared final so the anonymous listener
            // below can capture it, and every question row of this category is added into it.
            final LinearLayout ll_scroll = (LinearLayout) firstView.findViewById(R.id.linear_scroll);
            // Sets the start state from the flag. At build time the flag is always false,
            // so this branch always hides the section.
            if (!firstExpand)
                ll_scroll.setVisibility(View.GONE);
            else
                ll_scroll.setVisibility(View.VISIBLE);
            // The listener captures this row's ll_scroll, so a tap shows or hides only this
            // category's questions, as that row's own visibility says.
            linear.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Toggles when the finger lifts; a scroll that starts here ends in a cancel
                    // from the ScrollView and toggles nothing.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (ll_scroll.getVisibility() != View.VISIBLE) {
                            ll_scroll.setVisibility(View.VISIBLE);
                        } else {
                            ll_scroll.setVisibility(View.GONE);
                        }
                    }
                    // Consumed, so the row keeps getting the gesture's events up to its end.
                    return true;
                }
            });
            // The header shows the category name. Its question rows stay inside ll_scroll, which
            // is hidden until the header is tapped.
            firstTextView.setText(firstList.get(i).getName());

            // The inner lists are read again through the getters on each pass. With the data
            // above, the loops give category sizes of 7, 4, 4 and 8 and build 23 question rows in
            // total.
            for (int j = 0; j < firstList.get(i).getSubcategories().size(); j++) {
                LayoutInflater mInflater2 = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View secondView = mInflater2.inflate(R.layout.row_second, null);
                TextView secondTextView = (TextView) secondView.findViewById(R.id.textViewTitle);
                RelativeLayout linear2 = (RelativeLayout) secondView.findViewById(R.id.linearSecond);
                ImageView imgView2 = (ImageView) secondView.findViewById(R.id.imageSecondArrow);
                // This question's answer container, captured by the listener below in the same way
                // that ll_scroll is captured for the category.
                final LinearLayout ll_scroll2 = (LinearLayout) secondView.findViewById(R.id.linear_scroll_third);
                // secondExpand is false when this runs, so every answer container starts gone, and
                // the question rows start closed even after their category is opened.
                if (!secondExpand)
                    ll_scroll2.setVisibility(View.GONE);
                else
                    ll_scroll2.setVisibility(View.VISIBLE);
                // Captures this row's ll_scroll2, so a tap toggles only this question's answers,
                // as that row's own visibility says; the same gesture rule as the categories.
                linear2.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            if (ll_scroll2.getVisibility() != View.VISIBLE) {
                                ll_scroll2.setVisibility(View.VISIBLE);
                            } else {
                                ll_scroll2.setVisibility(View.GONE);
                            }
                        }
                        return true;
                    }
                });
                // Sets the question text now, before the variable is reused for the answer row in
                // the loop below.
                secondTextView.setText(firstList.get(i).getSubcategories().get(j).getName());

                // With the data above, each question holds one Option, so each question gets one
                // answer row. A question with no options would still toggle, but it would open
                // onto an empty container.
                for (int k = 0; k < firstList.get(i).getSubcategories().get(j).getOptions().size(); k++) {
                    LayoutInflater mInflater3 = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View thirdView = mInflater3.inflate(R.layout.row_third, null);
                    // Reuses secondTextView to point at the answer row's name view. The question
                    // title was already set, so this reassignment does not change the question
                    // row's text.
                    secondTextView = (TextView) thirdView.findViewById(R.id.textViewItemName);
                    TextView secondTextView3 = (TextView) thirdView.findViewById(R.id.textViewItemPrice);

                    // The option's name goes to textViewItemName and its value to
                    // textViewItemPrice. Both are read through the same chain of getters that the
                    // loop conditions use.
                    String info = firstList.get(i).getSubcategories().get(j).getOptions().get(k).getName();
                    String info2 = firstList.get(i).getSubcategories().get(j).getOptions().get(k).getValue();
                    secondTextView.setText(info);
                    secondTextView3.setText(info2);
                    // The answer row goes into the still-hidden ll_scroll2, so it is attached now
                    // and only becomes visible when its question row is tapped.
                    ll_scroll2.addView(thirdView);
                }

                // The question row, with its answers already inside it, goes into this category's
                // hidden container. Attaching children before or after the parent is attached
                // gives the same result.
                ll_scroll.addView(secondView);
            }
            // Adding headers in loop order keeps the screen order equal to firstList order, and
            // each header carries its whole question and answer tree inside it.
            ll.addView(firstView);
        }
    }
}
